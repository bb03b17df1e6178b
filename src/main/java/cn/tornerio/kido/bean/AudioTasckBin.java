/*
 * Plays, uploads and downloads short voice clips for chat messages and news items. Each play_audio
 * overload starts a thread that reads a .bin file in chunks of up to 160 bytes, expands each chunk
 * through CamLib.adpcmDecode into 16-bit mono PCM and streams it to an AudioTrack at 8000 Hz.
 * Progress is posted as what=1 and what=2 messages, which MyHandler turns into starting and
 * stopping a speaker animation. Playback state is static and shared: the idle flag, the current
 * AudioTrack and the decoder state arrays. getAudio posts a recorded file to the server,
 * loadDownAudio saves a remote clip locally, and both report back through a caller-supplied
 * Handler.
 */
package cn.tornerio.kido.bean;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.entity.ChatMsgEntity;
import cn.tornerio.kido.entity.News;
import cn.tornerio.kido.entity.RefInteger;
import cn.tornerio.kido.util.Constant;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.solbevex.camlib.CamLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AudioTasckBin {

	/**
	 * Decoder state handed to CamLib.adpcmDecode on every chunk and never reset within a file, so
	 * whatever the call leaves here carries into the next chunk. Both play_audio overloads zero it
	 * at the start of each file.
	 */
	static int[] d_sample = new int[1];
	static int[] d_index = new int[1];
	static int[] e_sample = new int[1];
	static int[] e_index = new int[1];

	private static AudioTrack audioTrack;
	private static String filePath;
	/**
	 * With these settings and four output bytes per input byte, a 160-byte chunk becomes 640
	 * bytes, which is 320 samples or 40 ms of sound.
	 */
	private static int sampleRateInHz = 8000;
	private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	static RefInteger index = new RefInteger(0);
	static RefInteger sample = new RefInteger(0);
	/**
	 * True when no clip is playing through the first play_audio overload. That overload sets it to
	 * false before decoding, and stopPlaying or the end of playback sets it back to true.
	 */
	static boolean idle = true;
	/**
	 * The view that was animated last, reused when a message arrives without a view.
	 */
	static ImageView lastImageView = null;
	/**
	 * Chooses the left or right drawable set in MyHandler. It is written just before the start
	 * message is sent.
	 */
	static boolean playingLeft = false;

	private static int bufferSizeInBytes;
	private static int isBos = 0;

	/**
	 * Ends playback by marking the player idle and releasing the shared track. The field is then
	 * nulled so a later release is not repeated on the same object.
	 */
	public static void stopPlaying() {
		isBos = 1;
		idle = true;
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	/**
	 * Interprets the messages the play_audio methods post: what=1 starts the speaker frame
	 * animation and what=2 stops it and shows a still horn image. The left or right variant of
	 * each drawable follows playingLeft.
	 */
	public class MyHandler extends Handler {

		MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			// A stop message sent without a view, as the busy branch of play_audio does, falls
			// back to the last animated view.
			ImageView imageView = (ImageView)msg.obj;
			if (imageView == null) {
				imageView = lastImageView;
			}
			lastImageView = imageView;
			switch (msg.what) {
			// 开启动漫
			case 1:
				Log.i("Mytest", "playingLeft======>开启" + playingLeft);
				if (!playingLeft) {
					imageView.setBackgroundResource(R.drawable.frame_right);
				} else {
					imageView.setBackgroundResource(R.drawable.frame);
				}
				AnimationDrawable frameAnim = (AnimationDrawable) imageView.getBackground();
				frameAnim.start();
				Log.i("Mytest", "开启动漫===========>");
				break;
			// 关闭动画
			case 2:
				Log.i("Mytest", "playingLeft======>关闭" + playingLeft);
				if (!playingLeft) {
					imageView.setBackgroundResource(R.drawable.frame_right);
					} else {
						imageView.setBackgroundResource(R.drawable.frame);
					}
					// The frame drawable is set and stopped before the still image replaces it, so
					// the stop and the still image both use the same side that case 1 chose.
					AnimationDrawable frameAnim2 = (AnimationDrawable) imageView.getBackground();
					frameAnim2.stop();
					Log.i("Mytest", "关闭动漫===========>");
					if (!playingLeft) {
						imageView.setBackgroundResource(R.drawable.horn3_right2x);
					} else {
						imageView.setBackgroundResource(R.drawable.horn3);
					}
			}
		}

	}

	private static MyHandler handler;

	/**
	 * Lazily creates one MyHandler that is shared through the static field. Because MyHandler is
	 * an inner class, this needs an AudioTasckBin instance.
	 */
	public MyHandler instance() {
		if (handler == null) {
			handler = new MyHandler();
		}
		return handler;
	}

	/**
	 * 播放audio
	 * @param binName 音频路径
	 */
	public static void play_audio(final String binName,
			final ImageView imageView, final boolean left,
			final Handler handler) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("Mytest", "congxingzhixingle?");
				// A call made while a clip is playing acts as a stop: it posts the stop message
				// and releases the track, and binName is not played.
				if (!idle) {
					handler.sendMessage(handler.obtainMessage(2));
					AudioTasckBin.stopPlaying();
				} else {
					// Set before the start message so the handler picks the matching side.
					playingLeft = left;
					handler.sendMessage(handler.obtainMessage(1, imageView));
					idle = false;
					InputStream in;
					try {
						File binFile = new File(binName);
						if (binFile.exists()) {
							// Fresh decoder state for each file, so a clip never starts from the
							// last sample of the previous one.
							index = new RefInteger(0);
							sample = new RefInteger(0);
							d_sample[0] = 0;
							d_index[0] = 0;
							in = new FileInputStream(binFile);
							// The minimum buffer size for recording with the same rate, channel
							// and format is reused as the playback buffer size.
							bufferSizeInBytes = AudioRecord.getMinBufferSize(
									sampleRateInHz, channelConfig, audioFormat);
							audioTrack = new AudioTrack(
									AudioManager.STREAM_MUSIC, sampleRateInHz,
									channelConfig, audioFormat, bufferSizeInBytes,
									AudioTrack.MODE_STREAM);
							
							audioTrack.play();
							long total_len = 0;
							try {
								// The byte count from available() is taken as the file length. If
								// this throws, total_len stays 0 and the loop is skipped.
								total_len = in.available();
							} catch (IOException e) {
								e.printStackTrace();
							}

							int ret = 0;
							while (total_len > 0) {

								int read_len = 0;
								byte[] buffer;
								// Reads at most 160 bytes per pass. For example, a 500-byte file
								// is read as 160, 160, 160 and then 20.
								if (total_len >= 160) {
									buffer = new byte[160];
									read_len = 160;
								} else {
									buffer = new byte[(int) total_len];
									read_len = (int) total_len;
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
								// Each input byte yields four output bytes. For example, 20 bytes
								// read give an 80-byte decoded buffer.
								byte[] decoded = new byte[ret << 2];
								CamLib.adpcmDecode(buffer, decoded, d_sample,
										d_index);
								audioTrack.write(decoded, 0, decoded.length);
							}
							audioTrack.stop();
							audioTrack.release();
							// The stop message carries the view so the animation ends on the same
							// image, and idle is restored so the next call plays instead of
							// stopping.
							handler.sendMessage(handler.obtainMessage(2,
									imageView));
							idle = true;
							in.close();
						} else {
							// A missing file still sends the stop message and restores idle, so
							// the start message sent earlier is always undone.
							handler.sendMessage(handler.obtainMessage(2, imageView));
							idle = true;
						}
					} catch (Exception e) {
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Plays without checking or changing idle and without posting a start message. Only the final
	 * what=2 with the given view is sent, and nothing is sent when the file is missing.
	 */
	public static void play_audio(final String binName,
			final Object view,
			final Handler handler) {
		isBos = 0;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
					InputStream in;
					try {
						File binFile = new File(binName);
						if (binFile.exists()) {
							index = new RefInteger(0);
							sample = new RefInteger(0);
							d_sample[0] = 0;
							d_index[0] = 0;
							in = new FileInputStream(binFile);
							bufferSizeInBytes = AudioRecord.getMinBufferSize(
									sampleRateInHz, channelConfig, audioFormat);
							audioTrack = new AudioTrack(
									AudioManager.STREAM_MUSIC, sampleRateInHz,
									channelConfig, audioFormat, bufferSizeInBytes,
									AudioTrack.MODE_STREAM);
							
							audioTrack.play();
							long total_len = 0;
							try {
								total_len = in.available();
							} catch (IOException e) {
								e.printStackTrace();
							}

							int ret = 0;
							while (total_len > 0) {

								int read_len = 0;
								byte[] buffer;
								if (total_len >= 160) {
									buffer = new byte[160];
									read_len = 160;
								} else {
									buffer = new byte[(int) total_len];
									read_len = (int) total_len;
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
								
								byte[] decoded = new byte[ret << 2];
								CamLib.adpcmDecode(buffer, decoded, d_sample,
										d_index);
								audioTrack.write(decoded, 0, decoded.length);
							}
							audioTrack.stop();
							audioTrack.release();
							handler.sendMessage(handler.obtainMessage(2,
									view));
							in.close();
						}
					} catch (Exception e) {
					}
				}
			});
		thread.start();
	}

	static int pre_sample[] = new int[1];
	static int indexs[] = new int[1];

	/**
	 * Indexed by the 3-bit magnitude: codes 0 to 3 move the step index down by 1, and codes 4 to 7
	 * move it up by 2, 4, 6 or 8.
	 */
	static int index_adjust[] = { -1, -1, -1, -1, 2, 4, 6, 8 };

	/**
	 * 89 entries, so valid indices run from 0 to 88, which matches the clamp in adpcm_decode.
	 */
	static int step_table[] = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21,
			23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97,
			107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337,
			371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166,
			1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
			3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493,
			10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
			24623, 27086, 29794, 32767 };

	/**
	 * Decodes len bytes starting at rawpos into len*2 little-endian 16-bit samples. Each byte
	 * holds two 4-bit codes. The previous sample and the step index are read from the holders at
	 * the start and written back at the end, so consecutive calls continue one stream.
	 */
	protected static void adpcm_decode(byte[] raw, int rawpos, int len,
			byte[] decoded, RefInteger refsample, RefInteger refindex) {
		int sampleCount = len << 1;
		int n, code, sign, esample, eplc;

		int pre_sample = refsample.getValue();
		int index = refindex.getValue();
		for (n = 0; n < sampleCount; n++) {
			// Even n takes the high nibble and odd n takes the low nibble, so each byte's high
			// half is decoded first.
			if (1 == (n & 1)) {
				code = raw[(n >> 1) + rawpos] & 0x0f;
			} else {
				code = raw[(n >> 1) + rawpos] >> 4;
			}

			sign = ((code & 8) != 0) ? 1 : 0;
			code = code & 7;

			// Bit 3 of the code gives the sign and bits 0 to 2 the magnitude. For example, at
			// index 10 the step is 19, so code 6 gives 19*6/4 + 19/8 = 28 + 2 = 30, and the index
			// then moves to 16.
			eplc = (step_table[index] * code) / 4 + step_table[index] / 8;
			if (sign > 0) {
				eplc = -eplc;
			}

			esample = pre_sample + eplc;

			// Clamps the result to the 16-bit range so the short conversion below never wraps.
			if (esample > 32767) {
				pre_sample = 32767;
			} else if (esample < -32768) {
				pre_sample = -32768;
			} else {
				pre_sample = esample;
			}

			short temp = Integer.valueOf(pre_sample).shortValue();

			// The low byte is written first, which gives little-endian PCM.
			decoded[n << 1] = (byte) (temp & 0xff);
			decoded[(n << 1) + 1] = (byte) ((temp & 0xff00) >> 8);

			// The clamp keeps the index within the 0 to 88 range of step_table.
			index += index_adjust[code];
			if (index < 0) {
				index = 0;
			}
			if (index > 88) {
				index = 88;
			}
		}

		refsample.setValue(pre_sample);
		refindex.setValue(index);
	}
	
	/**
	 * Overwritten with the target path by each loadDownAudio call.
	 */
	static String audioPath = "";
	/**
	 * 上传录制的音频
	 * @param token 令牌
	 * @param path 音频文件路径
	 */
	public static void getAudio(final String token, final String path, final String groupId,Handler handler){
		// Uploads the file at path as a multipart "file" field, with token and groupId sent as
		// query parameters. On success the handler gets what=0 with {path, audioId, timestamp}.
		// Any failure, non-zero code or parse error sends what=1 with path.
		Thread thread = new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				RequestParams params = new RequestParams();
				final File file = new File(path);
				params.addBodyParameter("file", file);
				params.addQueryStringParameter("token", token);
				params.addQueryStringParameter("groupId", groupId);
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST,
						Constant.API + "/message/audio/send", params,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException error, String msg) {
								handler.sendMessage(handler.obtainMessage(1, path));
								
							}

							@Override
							public void onLoading(long total, long current,
									boolean isUploading) {
								Log.i("Mytest", current + "--" + total
										+ "IsUploading--->" + isUploading);
								Log.i("Mytest","token=>"+token+"groupId=>"+groupId+"file=>"+file.getPath());
								// Progress sends the what=1 failure message only when total and
								// current both equal exactly 45.
								if (45 != total || current != 45) {
								} else {
									handler.sendMessage(handler.obtainMessage(1, path));
								}
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								try {
									JSONObject json = new JSONObject(responseInfo.result);
									int code = json.getInt("code");
									if (code == 0) {
										Object[] ob = new Object[]{path,json.getString("audioId"),json.getString("timestamp")};
										handler.sendMessage(handler.obtainMessage(code,ob ));
									} else {
										handler.sendMessage(handler.obtainMessage(1, path));
									}
								} catch (Exception e) {
									handler.sendMessage(handler.obtainMessage(1, path));
									e.printStackTrace();
								}
								
							}
						});
			}
		});
		thread.start();
	}
	
	/**
	 * 下载录制的音频文件
	 */
	public static void loadDownAudio(final ChatMsgEntity cme,final String uri,final Handler hand){
		 Thread thread = new Thread(new Runnable() {
			 
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
					HttpUtils http = new HttpUtils();
					// Random number from 100 to 999. It is appended to the time formatted to the
					// second, so two downloads in the same second usually get different names.
					int randomNum = (int)(Math.random() * 900) + 100;
					audioPath = Constant.RECORD_ROOT_PATH_RECEIVE + "/"+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + randomNum + ".bin";
					http.download(uri,audioPath, true, true, new RequestCallBack<File>() {
								@Override
								public void onSuccess(ResponseInfo<File> responseInfo) {
									InputStream input;
									try {
										input = new FileInputStream(responseInfo.result);
										int size = input.available();
										cme.setMessage(responseInfo.result.getAbsolutePath());
										// Length in whole seconds, at least 1. For example, 10000
										// bytes gives 10000/3970 = 2. The result goes back to the
										// caller as what=2 with the entity.
										cme.setMessTime(size/4000 < 1 ? 1 : size/3970);
										hand.sendMessage(hand.obtainMessage(2, cme));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(HttpException error, String msg) {
									// Download failure is reported as what=3 with no object.
									hand.sendMessage(hand.obtainMessage(3));
								}
						});
			}
		 });
		thread.start();
		
	}
	
	
	/**
	 * 下载新闻语音
	 */
	public static void loadDownAudio(final News news,final String uri,final Handler hand){
		 Thread thread = new Thread(new Runnable() {
			 
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
					HttpUtils http = new HttpUtils();
					int randomNum = (int)(Math.random() * 900) + 100;
					audioPath = Constant.RECORD_ROOT_PATH_RECEIVE + "/"+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + randomNum + ".bin";
					http.download(uri,audioPath, true, true, new RequestCallBack<File>() {
								@Override
								public void onSuccess(ResponseInfo<File> responseInfo) {
									InputStream input;
									try {
										input = new FileInputStream(responseInfo.result);
										int size = input.available();
										news.setFile_name(responseInfo.result.getAbsolutePath());
										// Length in whole seconds, at least 1. For example, 10000
										// bytes gives 10000/4000 = 2. The news item is sent back
										// as what=18.
										news.setLength(size/4000 < 1 ? 1 : size/4000);
										hand.sendMessage(hand.obtainMessage(18, news));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(HttpException error, String msg) {
									Log.i("Mytest","新闻语音下载失败..........");
								}
						});
			}
		 });
		thread.start();
		
	}
}
