/*
 * A push-to-talk button: pressing it shows a volume dialog and starts a worker thread that records
 * 8 kHz mono 16-bit PCM to a .pcm file. While recording, that thread stores each buffer's mean
 * level in amplitude. ObtainDecibelThread turns that level into an icon index for
 * ShowVolumeHandler. Releasing, or moving after 60 s, stops capture, dismisses the dialog, checks
 * the duration, encodes the PCM into a .bin file and passes the result to
 * OnFinishedRecordListener. The state is shared across the UI, recording and polling threads
 * through isRecording, amplitude, thread and mFileName. initDialogAndStartRecord must run before
 * the finish paths, because it sets startTime and recordIndicator.
 */
package cn.tornerio.kido.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.tornerio.kido.R;
import cn.tornerio.kido.activity.MicShowActivity;
import cn.tornerio.kido.entity.RefInteger;
import cn.tornerio.kido.util.Constant;
import cn.tornerio.kido.util.LibcMisc;

import com.solbevex.camlib.CamLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音按钮控件
 * 
 */
public class RecordButton extends Button {

	private MediaRecorder recorder;

	/** 最短录音间隔时间1秒钟 */
	private static final int MIN_INTERVAL_TIME = 1000;

	/** 最长录音时长60秒 */
	private static final int MAX_INTERVAL_TIME = 60 * 1000;

	private long startTime;

	private String mFileName = null;

	private String binPath = null;

	/** 录音指示对话框 */
	private Dialog recordIndicator;

	private static ImageView view;

	/**
	 * Reset to true on every press; cleared only when the 60-second limit finishes the recording
	 * during a move.
	 */
	boolean finishPending = true;

	/**
	 * Written on the UI thread and read by the recording loop on the worker thread.
	 */
	private volatile boolean isRecording;

	private ObtainDecibelThread thread;

	private Handler volumeHandler;

	private int audioSource = MediaRecorder.AudioSource.MIC;

	private static AudioRecord audioRecord;

	// 声明AudioTrack
	private static AudioTrack audioTrack;

	/**
	 * Indexed by ShowVolumeHandler with msg.what, so the valid levels are 0 to 5.
	 */
	private static int[] res = { R.drawable.mic_1, R.drawable.mic_2,
			R.drawable.mic_3, R.drawable.mic_4, R.drawable.mic_5,
			R.drawable.mic_6 };

	private static int sampleRateInHz = 8000;

	private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

	// 指定音频量化位数 , 在AudioFormaxt类中指定了以下各种可能的常量。通常我们选择ENCODING_PCM_16BIT和ENCODING_PCM_8BIT
	// PCM代表脉冲编码调制，它实际上是原始音频样本。
	// 因此可以设置每个样本的分辨率为16位或者8位，16位将占用更多的空间和处理能力,表示的音频也更加接近真实。
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	public RecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecordButton(Context context) {
		super(context);
		init();
	}

	private OnFinishedRecordListener finishedListener;

	/** 设置录音完成后的监听器 */
	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		finishedListener = listener;
	}

	public void setSavePath(String path) {
		mFileName = path;
	}

	private void init() {
		volumeHandler = new ShowVolumeHandler();

	}

	public static final int MAX_TIME = 60;

	int amplitude = 0;

	/** 按下时的纵坐标 */
	private float startY;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			switch (event.getAction()) {
			// 按住事件发生后执行代码的区域
			case MotionEvent.ACTION_DOWN:
				// Without an SD card the listener gets "sd" and 0, and returning false means the
				// rest of this gesture is not delivered here.
				if (!Constant.hasSDCard()) {

					if (finishedListener != null) {
						finishedListener.onFinishedRecord("sd", 0);
					}
					return false;
				}
				finishPending = true;
				startY = event.getY();
				
				initDialogAndStartRecord();

				break;
			// 松开事件发生后执行代码的区域
			case MotionEvent.ACTION_UP:
				// finishPending is false once ACTION_MOVE has already auto-finished at 60 s, so the
				// release does not finish a second time.
				if (finishPending) {
					float endY = event.getY();
					stopRecording();
					recordIndicator.dismiss();
					// 判断这次录音的有效性
					if (Math.abs(startY - endY) > 100) {
						if (finishedListener != null) {
							finishedListener.onFinishedRecord(null, 0);
						}
						return false;
					}
					setText("按住说话");
					finishRecord();
				}
				break;
			// 移动事件发生后执行代码的区域
			case MotionEvent.ACTION_MOVE:
				// The 60-second limit is only checked when a move event arrives.
				if (System.currentTimeMillis() - startTime >= MAX_INTERVAL_TIME) {
					if (finishPending) {
						finishPending = false;
						stopRecording();
						recordIndicator.dismiss();
						finishRecord();
						return false;
					}
				}
				break;
			// A cancelled gesture stops capture and deletes the file mFileName currently names.
			case MotionEvent.ACTION_CANCEL:
				cancelRecord();
				Toast.makeText(getContext(), "cancel", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returning true consumes the press, so the following move and up events come to this
		// view.
		return true;
	}

	/**
	 * Every path that dismisses the indicator also ends capture through this listener.
	 */
	private DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			stopRecording();
		}
	};

	/**
	 * startTime is the base for both the 1-second minimum and the 60-second limit. Recording runs
	 * on a new thread because its read loop blocks until isRecording turns false.
	 */
	private void initDialogAndStartRecord() {
		startTime = System.currentTimeMillis();
		recordIndicator = new Dialog(getContext(),
				R.style.like_toast_dialog_style);
		View contentView = View.inflate(getContext(),
				R.layout.mic_audio_volume, null);
		view = (ImageView) contentView.findViewById(R.id.imageView);
		view.setBackgroundResource(R.drawable.mic_2);
		recordIndicator.setContentView(contentView,
				new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT));
		recordIndicator.setOnDismissListener(onDismiss);
		WindowManager.LayoutParams lp = recordIndicator.getWindow()
				.getAttributes();
		lp.gravity = Gravity.CENTER;
		// Set before the thread starts so the recording loop does not see false and exit at once.
		isRecording = true;
		new Thread(new Runnable() {
			public void run() {
				startRecording();
			}
		}).start();
		recordIndicator.show();
	}

	/** 取消录音 */
	private void cancelRecord() {
		stopRecording();
		recordIndicator.dismiss();
		Toast.makeText(getContext(), "取消说话！", Toast.LENGTH_SHORT).show();
		File file = new File(mFileName);
		file.delete();
	}

	private void startRecording() {
		String path = MicShowActivity.RECORD_ROOT_PATH_SEND;
		File dir = new File(path);
		dir.mkdirs();
		// 生成保存文件
		binPath = "/" + System.currentTimeMillis() + ".bin";
		path += "/" + System.currentTimeMillis() + ".pcm";
		File file = new File(path);
		setSavePath(path);
		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to create " + file.toString());
		}

		try {
			FileOutputStream fos = new FileOutputStream(file);

			int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
					channelConfig, audioFormat);

			AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateInHz, 
					channelConfig, audioFormat,
					bufferSizeInBytes);
			byte[] buffer = new byte[bufferSizeInBytes];
			audioRecord.startRecording();
			thread = new ObtainDecibelThread();
			 thread.start();
			// The loop ends when stopRecording clears isRecording. The recorder is then released,
			// the file closed and the volume poller stopped.
			while (isRecording) {
				// 读取数据，并返回读取的数据长度
				audioRecord.read(buffer, 0, bufferSizeInBytes);
				// 写入流中
				fos.write(buffer);
				// amplitude is the mean absolute byte value of the last buffer; ObtainDecibelThread reads
				// it for the volume icon.
				amplitude = 0;
				for (int i = 0; i < buffer.length; i++) {
					amplitude = amplitude + Math.abs(buffer[i]);
				}
				amplitude = amplitude / buffer.length;
				
			}
			audioRecord.stop();
			audioRecord.release();
			fos.close();
			thread.exit();
		} catch (Throwable e) {
			Log.e("AudioRecord", "Recording Failed");
		}
	}

	/**
	 * Capture is stopped before the duration is taken. For example, 2500 ms passes and is reported
	 * as 2 seconds, while 800 ms deletes the file and reports nothing.
	 */
	private void finishRecord() {
		stopRecording();
		recordIndicator.dismiss();
		long intervalTime = System.currentTimeMillis() - startTime;
		if (intervalTime < MIN_INTERVAL_TIME) {
			Toast.makeText(getContext(), "录音时长少于1秒", Toast.LENGTH_SHORT).show();
			File file = new File(mFileName);
			file.delete();
			return;
		}
		// 转码
		convertPcmToBin();
		if (finishedListener != null)
			finishedListener.onFinishedRecord(mFileName,
					(int) (intervalTime / 1000));
	}

	/**
	 * Fields are nulled after release, so repeated calls, for example from both finishRecord and
	 * the dismiss listener, only clear the flag again.
	 */
	private void stopRecording() {
		isRecording = false;
		if (null != audioRecord) {
			audioRecord.release();
			audioRecord = null;
		}
		if (thread != null) {
			thread.exit();
			thread = null;
		}
	}

	private void convertPcmToBin() {
		try {
			File pcmFile = new File(mFileName);
			if (pcmFile.exists()) {
				String path = MicShowActivity.RECORD_ROOT_PATH_SEND + binPath;
				File binFile = new File(path);

				if (binFile.exists()) {
					binFile.delete();
				} else {
					binFile.createNewFile();
				}

				// Encoder state is reset here so each file starts from sample 0 and step index 0.
				// Across the chunks of one file it carries over through e_sample and e_index.
				index = new RefInteger(0);
				sample = new RefInteger(0);
				e_sample[0] = 0;
				e_index[0] = 0;

				FileInputStream in = new FileInputStream(pcmFile);
				FileOutputStream fos = new FileOutputStream(binFile);

				long total_len = 0;
				try {
					// The file's available byte count serves as the total length to convert.
					total_len = in.available();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				int ret = 0;
				while (total_len > 0) {
					int read_len;
					byte[] buffer;
					// Input goes in chunks of 160 bytes, which is 80 16-bit samples. The last
					// chunk holds whatever remains.
					if (total_len >= 160) {
						read_len = 160;
						buffer = new byte[160];
					} else {
						read_len = (int) total_len;
						buffer = new byte[read_len];
					}

					try {
						System.out.println("1 read_len: " + read_len
								+ ", total_len: " + total_len);
						ret = in.read(buffer, 0, read_len);
						total_len -= ret;
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (ret <= 0) {
						break;
					}
					setSavePath(path);

					// The output is a quarter of the input, 4 bits per 16-bit sample, so 160 bytes
					// become 40.
					byte e_buffer[] = new byte[ret >> 2];
					CamLib.adpcmEncode(buffer, e_buffer, e_sample, e_index);
					fos.write(e_buffer);
				}
				in.close();
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static int d_sample[] = new int[1];
	static int d_index[] = new int[1];
	static int e_sample[] = new int[1];
	static int e_index[] = new int[1];

	/**
	 * Static, so it always updates the static view, which is the image in the most recently built
	 * indicator.
	 */
	static class ShowVolumeHandler extends Handler {
		public void handleMessage(Message msg) {
			view.setBackgroundResource(res[msg.what]);
		}
	}

	static RefInteger index = new RefInteger(0);

	static RefInteger sample = new RefInteger(0);

	private class ObtainDecibelThread extends Thread {
		private volatile boolean running = true;

		public void exit() {
			running = false;
		}

		/**
		 * Polls every 200 ms. It skips amplitude == 0 and maps amplitude to icon levels 0 to 5 (below 32, 34, 36,
		 * 38, 39, or above).
		 */
		public void run() {
			while (running) {
				try {
					Thread.sleep(200);
					// Checked again after the sleep so an exit during the wait posts no further
					// level.
					if (running) {
						if (amplitude != 0) {
							if (amplitude < 32) {
								volumeHandler.sendEmptyMessage(0);
							} else if (amplitude < 34) {
								volumeHandler.sendEmptyMessage(1);
							} else if (amplitude < 36) {
								volumeHandler.sendEmptyMessage(2);
							} else if (amplitude < 38) {
								volumeHandler.sendEmptyMessage(3);

							} else if (amplitude < 39) {
								volumeHandler.sendEmptyMessage(4);

							} else {
								volumeHandler.sendEmptyMessage(5);

							}
						}
					} else {
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Encodes len bytes of little-or-host-order 16-bit PCM, as read by LibcMisc, into 4-bit codes
	 * packed two per byte from encoded_offset. The predicted sample and step index are carried in
	 * and out through refsample and refindex, so successive calls continue one stream.
	 */
	public static void adpcm_encode(byte[] raw, int len,
			byte[] encoded, int encoded_offset, RefInteger refsample,
			RefInteger refindex) {
		// 记录编码值
		short[] pcm = LibcMisc.get_short_array(raw, 0);
		len = len / 2;
		int code; // 记录音阶
		int pre_sample = refsample.getValue();
		int index = refindex.getValue();

		int i;
		for (i = 0; i < len; i++) {
			int sb; // 符号位
			int cur_sample = pcm[i]; // 当前值

			// A negative difference is made positive, and its sign is kept as bit 8 of the code.
			int delta = cur_sample - pre_sample;
			if (delta < 0) {
				delta = -delta;
				sb = 8;
			} else {
				sb = 0;
			}

			// Example with index 0 (step 7), previous sample 0 and current 20: code = 80/7 = 11,
			// capped to 7. The rebuilt delta is 49/4 + 7/8 = 12, so the prediction becomes 12 and
			// the index rises by 8.
			code = 4 * delta / step_table[index];
			if (code > 7) {
				code = 7;
			}
			// The delta is rebuilt from the quantized code, so the prediction follows what a
			// decoder would reconstruct rather than the true input.
			delta = (step_table[index] * code) / 4 + step_table[index] / 8;
			if (sb > 0) {
				delta = -delta;
			}
			pre_sample += delta;
			if (pre_sample > 32767) {
				pre_sample = 32767;
			} else if (pre_sample < -32768) {
				pre_sample = -32768;
			}

			// Codes 0 to 3 step the index down by one; codes 4 to 7 raise it by 2, 4, 6 or 8. The
			// index is then clamped to 0 to 88.
			index += index_adjust[code];
			if (index < 0) {
				index = 0;
			} else if (index > 88) {
				index = 88;
			}

			// Even samples fill the high nibble and odd samples are ORed into the low nibble, so
			// samples 0 and 1 share encoded[encoded_offset].
			if ((i & 1) == 1) {
				encoded[(i >> 1) + encoded_offset] =

				(byte) (encoded[(i >> 1) + encoded_offset] | (code | sb));
			} else {
				encoded[(i >> 1) + encoded_offset] = (byte) ((code | sb) << 4);
			}

		}

		refsample.setValue(pre_sample);
		refindex.setValue(index);
	}

	static int[] step_table = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21,
			23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97,
			107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337,
			371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166,
			1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
			3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493,
			10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
			27086, 29794, 32767 };

	static int[] index_adjust = { -1, -1, -1, -1, 2, 4, 6, 8 };

	/**
	 * audioPath is null for a discarded drag and "sd" when there is no card; otherwise it is the
	 * saved file path.
	 */
	public interface OnFinishedRecordListener {
		/**
		 * 录音完成回调
		 * 
		 * @param audioPath
		 *            录音文件保存路径
		 * @param recordTime
		 *            录音所用时间
		 */
		public void onFinishedRecord(String audioPath, int recordTime);
	}
}
