/*
 * Periodically checks, on a background thread, whether a host and port accept TCP connections, and
 * posts an RTMP ERROR event on the default EventBus once enough checks in a row fail. run loops:
 * it sleeps for the interval, then calls IsReachable, which opens and closes a socket with a
 * timeout. A success resets the failure counter. The volatile isExit flag set by stop ends the
 * loop after the current sleep or check.
 */
package com.lorrora.alleVikLib.rtmp.Client;

import android.os.Process;

import com.lorrora.alleVikLib.PublisherEventBus;
import com.lorrora.alleVikLib.RtmpPublisher;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.IllegalBlockingModeException;

import logger.Log;

public class PingNetwork implements Runnable {

	private boolean DEBUG = true;
	private String TAG = "RTMP/PingNetwork";

	private volatile boolean isRun = false;
	private volatile boolean isExit = false;

	private String mHost;
	private int mPort;
	private int mTimeOutMili = 2000;
	private int mInterval = 10000;
	private int mMaxRetry = 5;
	/**
	 * Counts failed checks in a row; only run touches it, and any success resets it to zero.
	 */
	private int mRetryPingCounter = 0;

	public PingNetwork(String host, int port, int interval, int timeOutMili) {
		this(host, port, interval, timeOutMili, 5);
	}

	public PingNetwork(String host, int port, int interval, int timeOutMili, int maxRetry) {
		isRun = false;
		this.mPort = port;
		this.mHost = host;
		this.mTimeOutMili = timeOutMili;
		this.mInterval = interval;
		this.mMaxRetry = maxRetry;
	}

	public boolean isRunning (){
		return isRun;
	}
	public void stop (){
		isExit = true;
		Thread.interrupted();
	}

	/**
	 * Synchronized, so a second thread running the same instance waits until the first loop ends.
	 * With interval 10000, timeout 2000 and maxRetry 5, the first event follows five failed
	 * checks, within about 60 seconds.
	 */
	@Override
	public synchronized void run () {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		isRun = true;
		boolean isReachable;
		while (!isExit){
			try {
				// An interrupt only cuts this wait short; the loop then goes on unless isExit is
				// set.
				Thread.sleep(mInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Rechecking after the sleep means a stop during the wait skips the next probe.
			if (isExit) break;

			isReachable = IsReachable(mHost, mPort);
			if (isReachable) {
				mRetryPingCounter = 0 ;
			} else {
				mRetryPingCounter++;
			}
			// Nothing resets the counter here, so while the host stays unreachable the event is
			// posted again on every later check.
			if(mRetryPingCounter >= mMaxRetry){
				Log.d(TAG, "RetryPingCounter " + mRetryPingCounter + " == mMaxRetry " + mMaxRetry + " fire event onNetworkInterrupted");
				EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR, "Network is Interrupted."));		
			}
		}
		isRun = false;
	}

	/**
	 * Returns true only when a TCP connect finishes within mTimeOutMili; an unresolved host, a
	 * connect failure or any other exception all give false.
	 */
	public boolean IsReachable (String addr, int openPort){
		Socket socket = null;
		try {
			socket = new Socket();
			InetSocketAddress sockaddr = new InetSocketAddress(addr, openPort);
			// Returning early skips a connect attempt that could not succeed and logs why.
			if (sockaddr.isUnresolved()) {
				if (DEBUG) {
					Log.d(TAG, " Not able to resolve host " + sockaddr);
				}
				return false;
			}
			try {
				socket.connect(sockaddr, mTimeOutMili);
				if (DEBUG) {
					Log.d(TAG, "Connected:    " + sockaddr + "   " + sockaddr.getHostName());
				}
				return true;
			} catch (IOException e) {
				if (DEBUG) {
					Log.e(TAG, "Failed to connect:    " + sockaddr + " message: " + e.getClass().getSimpleName() + " - " + e.getMessage(), e);
				}
				return false;
			} catch (IllegalBlockingModeException e) {
				if (DEBUG) {
					Log.e(TAG, "Failed to connect:    " + sockaddr + " message: " + e.getClass().getSimpleName() + " - " + e.getMessage(), e);
				}
				return false;
			} catch (IllegalArgumentException e) {
				if (DEBUG) {
					Log.e(TAG, "Failed to connect:    " + sockaddr + " message: " + e.getClass().getSimpleName() + " - " + e.getMessage(), e);
				}
				return false;
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					// So what if we fail to close it?
				}
			}
		} catch (Exception e) {
			// any other failure counts as unreachable
		} finally {
			// This close covers the early-return path; closing an already closed socket has no
			// effect.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}
}
