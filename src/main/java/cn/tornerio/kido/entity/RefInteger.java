package cn.tornerio.kido.entity;

/**
 * An int that a method can change for its caller (the ADPCM coder's sample and index).
 */
public class RefInteger {

	private int value;

	public RefInteger(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
