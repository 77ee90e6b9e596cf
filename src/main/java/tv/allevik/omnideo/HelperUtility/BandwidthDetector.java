/*
 * Measures upload bandwidth in the background by posting a text asset to a server twice and
 * reading the device's byte counters around the posts. start launches a worker thread that wakes
 * every half second and, once the test interval has passed since the last run, calls testUpload
 * and reports the result to the registered handler, caching each successful SpeedInfo. Failures
 * are reported as TIMEOUT or ERROR with a null SpeedInfo. stop clears the running flag and
 * interrupts the worker. The handler is invoked on the worker thread, not on the caller's thread.
 */
package tv.allevik.omnideo.HelperUtility;

import android.content.Context;
import android.net.TrafficStats;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import logger.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BandwidthDetector {

	private final String TAG = "BandwidthDetector";

	private String downloadFileUrl = "http://ws1.example/api/v2/test-speed.png";
	/**
	 * Receives the POST uploads made in testUpload.
	 */
	private String uploadUrl = "https://ws1.example/bw/bandwidth/upload";

	/**
	 * Static, so the asset is loaded once and shared by every instance; it stays null until the
	 * first testUpload reads it.
	 */
	private static String TEST_DATA = null;

	/**
	 * The handler gets SUCCESS with a SpeedInfo, or TIMEOUT or ERROR with null.
	 */
	public enum DetectStatus {
		SUCCESS, TIMEOUT, ERROR, ERROR_BAD_URL
	};

	public interface BandwidthChangeEventHandler {
		public void onBandwidthChange(DetectStatus status, SpeedInfo speedInfo);
	}

	/**
	 * Minimum seconds between tests; the worker compares against it on every half-second wake-up.
	 */
	private int testIntervalInSecond = 30; // 30 seconds
	private boolean isRunning;
	private Context context;
	private Thread doSpeedTestThread;
	/**
	 * Updated only on success, so failed runs leave the previous value, and it is null before the
	 * first success.
	 */
	private SpeedInfo lastDetectedSpeed;
	private BandwidthChangeEventHandler eventHandler;

	public BandwidthDetector(Context context) {
		this.context = context;
		this.isRunning = false;

	}

	public void setBandwidthChangeHandler(BandwidthChangeEventHandler handler) {
		this.eventHandler = handler;
	}

	public SpeedInfo getLastDetectedSpeed() {
		return lastDetectedSpeed;
	}

	/**
	 * Zero or below is rejected; with 0 the worker would start a test on every half-second
	 * wake-up.
	 */
	public void setTestInterval(int valueInSeconds)
			throws IllegalArgumentException {
		if (valueInSeconds <= 0) {
			throw new IllegalArgumentException("Value must be greater than zero");
		}

		testIntervalInSecond = valueInSeconds;
	}

	/**
	 * A second call while running does nothing; otherwise each call creates a new worker thread.
	 */
	public void start() {
		if (!isRunning) {
			Log.d(TAG, "[start]...");
			isRunning = true;

			doSpeedTestThread = new Thread(detectSpeedInternal);
			doSpeedTestThread.start();
		}
	}

	/**
	 * The interrupt wakes the worker out of its sleep; because the loop also checks isRunning, a
	 * test already in progress ends the loop once it returns.
	 */
	public void stop() {
		Log.d(TAG, "[stop]...");
		isRunning = false;

		try {
			if (doSpeedTestThread != null) {
				doSpeedTestThread.interrupt();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
			ex.printStackTrace();
		}

		Log.d(TAG, "[stop] Done");
	}

	private final Runnable detectSpeedInternal = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "[detectSpeedInternal] testIntervalInSecond="
					+ testIntervalInSecond);

			// Starting from a far-past time makes the first elapsed-time check pass, so the first
			// test runs on the first wake-up instead of after a full interval.
			Time lastExecuteTime = new Time();
			lastExecuteTime.set(1, 1, 2000);
			while (isRunning && !Thread.interrupted()) {
				try {
					Thread.sleep(500);

					Time now = new Time();
					now.setToNow();

					// Whole seconds since the last finished test, truncated: 31,400 ms becomes 31,
					// which passes a 30-second interval, while 29,900 ms becomes 29 and waits.
					long diff = TimeUnit.MILLISECONDS.toSeconds(now
							.toMillis(true) - lastExecuteTime.toMillis(true));

					if (diff < testIntervalInSecond) {
						continue;
					}
				} catch (InterruptedException iex) {
					Log.e(TAG, "[detectSpeedInternal] InterruptedException");
					break;
				}

				// Both timeout exceptions are subclasses of IOException, so their catches must
				// precede the IOException catch for them to be reported as TIMEOUT instead of
				// ERROR.
				try {
					Log.d(TAG, "[detectSpeedInternal] ");

					// Runs on this thread and blocks until both uploads finish or fail.
					SpeedInfo speedInfo = testUpload();
					lastDetectedSpeed = speedInfo;

					if (eventHandler != null) {
						eventHandler.onBandwidthChange(DetectStatus.SUCCESS,
								speedInfo);
					}
				} catch (SocketTimeoutException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					
					if (eventHandler != null) {
						eventHandler.onBandwidthChange(DetectStatus.TIMEOUT,
								null);
					}
				} catch (ConnectTimeoutException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					if (eventHandler != null) {
						eventHandler.onBandwidthChange(DetectStatus.TIMEOUT,
								null);
					}
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					if (eventHandler != null) {
						eventHandler.onBandwidthChange(DetectStatus.ERROR,
								null);
					}
				}

				// Set after failures too, so a failed test also waits a full interval before the
				// next attempt.
				lastExecuteTime.setToNow();
			}

			Log.d(TAG, "[detectSpeedInternal] DONE");
		}
	};

	/**
	 * 1/128 turns bytes into kilobits: 8 bits per byte divided by 1024 bits per kilobit.
	 */
	private final double BYTE_TO_KILOBIT = 1.0 / 128;
	private final double KILOBIT_TO_MEGABIT = 1.0 / 1024;

	/**
	 * totalByte / totalTimeInMilisecond is long division done before the multiply, e.g. 1500 bytes
	 * over 1000 ms gives 1 * 1000 = 1000 bytes per second, then 7.8125 kilobits and about 0.0076
	 * megabits; a zero duration throws ArithmeticException.
	 */
	private SpeedInfo calculate(long totalTimeInMilisecond, long totalByte) {
		SpeedInfo speedInfo = new SpeedInfo();

		double downspeed = totalByte / totalTimeInMilisecond * 1000;
		double kilobits = BYTE_TO_KILOBIT * downspeed;

		speedInfo.downspeed = downspeed;
		speedInfo.kilobits = kilobits;

		double kilobitToMegabit = KILOBIT_TO_MEGABIT * kilobits;
		speedInfo.megabits = kilobitToMegabit;

		return speedInfo;
	}

	/**
	 * Non-static inner class, so each instance is tied to a BandwidthDetector; testUpload fills
	 * only kilobits, leaving megabits and downspeed at 0.
	 */
	public class SpeedInfo {
		public double kilobits = 0;
		public double megabits = 0;
		public double downspeed = 0; // bytes / sec
	}

	@SuppressWarnings("null")
	private SpeedInfo testUpload()
			throws SocketTimeoutException, ConnectTimeoutException, IOException {
		// readLine strips line terminators, so the cached payload is the asset's lines joined
		// without breaks.
		if (TEST_DATA == null) {
			InputStream is = this.context.getAssets().open("test_bandwidth.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			StringBuilder b = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				b.append(line);
			}
			reader.close();
			is.close();

			TEST_DATA = b.toString();
		}

		// These counters cover all traffic on the device, so other network activity during the
		// test is counted in the result.
		long t1 = System.currentTimeMillis();
		long tx1 = TrafficStats.getTotalTxBytes();
		long rx1 = TrafficStats.getTotalRxBytes();

		// attempts counts the uploads and successes their 200 responses. Both uploads must get 200, or
		// an IOException is thrown.
		int attempts = 0;
		int successes = 0;
		try {
			while (attempts < 2) {
				// Appending a fresh UUID makes each upload body differ.
				String randomId = UUID.randomUUID().toString();

				try {
					long start = System.currentTimeMillis();

					System.setProperty("http.keepAlive", "false");
					// A new client per upload, with 60-second connect and read timeouts that
					// surface as ConnectTimeoutException or SocketTimeoutException.
					HttpClient httpClient = new DefaultHttpClient();
					HttpParams httpParameters = httpClient.getParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
					HttpConnectionParams.setSoTimeout(httpParameters, 60000);
					
					HttpPost request = new HttpPost(uploadUrl);
					StringEntity params = new StringEntity(TEST_DATA + randomId);
					
					request.setHeader("Accept", "application/json");
					request.setHeader("Content-type","application/json; charset=utf-8");
					request.setHeader("Accept-Encoding", "identity");
					
					params.setContentType("application/json");
					request.setEntity(params);
					HttpResponse response = httpClient.execute(request);
					
					long end = System.currentTimeMillis();
					// A non-200 response raises nothing here: the loop still moves on, and the
					// missing success makes the method throw after both attempts.
					if (response.getStatusLine().getStatusCode() == 200) {
						successes++;
						
						Log.d(TAG, String.format("%d-- upload length: %d, start: %d, end: %d, duration: %d",
										attempts + 1, (TEST_DATA + randomId).length(), start, end, end - start));
					}
				} catch (UnsupportedEncodingException e) {
					// UnsupportedEncodingException and ClientProtocolException are rewrapped as
					// plain IOException, while the timeouts are rethrown unchanged so the worker
					// can report TIMEOUT.
					Log.e(TAG, "[testUpload] UnsupportedEncodingException: "+ e.getMessage());
					throw new IOException(e.getMessage());
				} catch (SocketTimeoutException e) {
					Log.e(TAG, "[testUpload] SocketTimeoutException:: "+ e.getMessage());
					throw e;
				} catch (ConnectTimeoutException e) {
					Log.e(TAG, "[testUpload] SocketTimeoutException:: "+ e.getMessage());
					throw e;
				} catch (ClientProtocolException e) {
					Log.e(TAG, "[testUpload] ClientProtocolException: "+ e.getMessage());
					throw new IOException(e.getMessage());
				} catch (IOException e) {
					Log.e(TAG, "[testUpload] IOException: "+ e.getMessage());
					throw e;
				}

				attempts++;
			}

			// successes can never exceed attempts, so this holds only when both responses were
			// 200.
			if (successes >= 2) {
				long t2 = System.currentTimeMillis();
				long tx2 = TrafficStats.getTotalTxBytes();
				long rx2 = TrafficStats.getTotalRxBytes();
				
				double uploadBandwidth = 0;
				// If either counter did not move, the bandwidth stays 0 and a SpeedInfo with 0
				// kilobits is still returned as a success.
				if ((rx2 - rx1) != 0 && (tx2 - tx1) != 0) {
					// Bytes sent per second converted to kilobits: 600,000 bytes over 4,000 ms is
					// 150,000 B/s, which divided by 128 is 1171.875.
					uploadBandwidth = (((tx2 - tx1) / ((t2 - t1) / (double) 1000)) * BYTE_TO_KILOBIT);
				
					Log.d(TAG, String.format("[testUpload] before modify -> uploadBandwidth: %.2f", uploadBandwidth));
					
					// The tiers stack: 4000 becomes 2800 and then 2380, 2500 becomes 1875 and then
					// 1593.75, and 1171.875 skips the first tier and becomes about 996.1.
					if (uploadBandwidth >= 3000) {
						uploadBandwidth *= 0.7;
					} else if (uploadBandwidth >= 2000) {
						uploadBandwidth *= 0.75;
					}
					if (uploadBandwidth >= 1000) {
						uploadBandwidth *= 0.85;
					}
					
					Log.d(TAG, String.format("[testUpload] after modify -> uploadBandwidth: %.2f", uploadBandwidth));
				}
				
				SpeedInfo speedInfo = new SpeedInfo();
				speedInfo.kilobits = uploadBandwidth;				

				return speedInfo;
			}
			else {
				// Reached when either response was not 200.
				throw new IOException("Something failed");
			}
		} finally {
			// Logs on both the return and the throwing paths.
			Log.d(TAG, "[testUpload] Done");
		}
	}

}
