// Starts the stand-ins of the app's backend (HTTP API and push socket) and of its robot, on this machine's loopback.
package standin;

import java.io.File;
import java.io.IOException;

public class StandIns {
	public final ApiServer api;
	public final PushServer push;
	public final DeviceStandIn device;

	private StandIns(int apiPort, int pushPort, int devicePort) throws IOException {
		File data = new File(System.getProperty("standin.data", "stubs/data"));
		api = new ApiServer(apiPort, data);
		push = new PushServer(pushPort, api);
		device = new DeviceStandIn(devicePort, data, api);
		api.push = push;
		api.device = device;
	}

	/** Port 0 takes any free port; the getters tell which. */
	public static StandIns start(int apiPort, int pushPort, int devicePort) throws IOException {
		return new StandIns(apiPort, pushPort, devicePort);
	}

	public int apiPort() {
		return api.server.getAddress().getPort();
	}

	public int pushPort() {
		return push.server.getLocalPort();
	}

	public int devicePort() {
		return device.server.getAddress().getPort();
	}

	public void stop() {
		api.server.stop(0);
		push.close();
		device.server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		StandIns s = start(8085, 5228, 8086);
		System.out.println("API http://127.0.0.1:" + s.apiPort() + "/robot/api, push 127.0.0.1:" + s.pushPort()
				+ ", device " + s.device.id + " at http://127.0.0.1:" + s.devicePort());
		Thread.currentThread().join();
	}
}
