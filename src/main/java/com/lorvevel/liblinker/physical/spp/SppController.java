/*
 * Manages one Bluetooth RFCOMM serial link, either as a client (open, then init) or as a server
 * (listen), and watches the same device's A2DP profile to decide when the link may be reopened.
 * open resolves the device from the link parameters and connects a socket. init then takes the
 * socket's streams and starts a reader thread that passes each received chunk to the listener
 * manager, while write sends bytes under the same lock. Connect, initialize and disconnect
 * callbacks are posted to the caller's Handler. startCheckConnectable polls A2DP state on a Timer;
 * once A2DP is connected, postA2dpConnected reports readiness and starts a one-shot timer that
 * clears the failure counter.
 */
package com.lorvevel.liblinker.physical.spp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.liblogger.LorvevelLoggerMgr;
import com.lorvevel.libutils.Converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SppController extends AbstractPhysical {

	private static final String TAG = "LorvevelSPP";
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothSocket mbsSocket = null;
	private InputStream mInStream = null;
	private OutputStream mOutStream = null;
	/**
	 * Set true only after a client socket connects or a server accept succeeds, and cleared by any
	 * disconnect or failed init; isOpened reports it.
	 */
	public volatile boolean connected;
	public SppLinkParam linkParam;

	/**
	 * Serializes connect, init, disconnect, write and every change to the timer fields. close also
	 * holds the object monitor, so the reader thread calling close takes both locks.
	 */
	private Object mFlowLock = new Object();
	public Context context;
	/**
	 * Static, so every instance shares this proxy; MyProfileServiceListener sets it, and
	 * checkA2dpState closes it and clears it after each check.
	 */
	public static BluetoothA2dp a2dpProxy;
	private Timer mTimerForCheckProfile;
	private TimerTask mTimerTaskForCheckProfile;
	private Timer mTimerForConnectionError;
	private TimerTask mTimerTaskForConnectionError;
	/**
	 * With the defaults, the first check runs 6000 ms after start and then every 6000 ms. The
	 * counter reaches 40 on the 40th run, so the 41st run, about 246 s in, reports error 2002.
	 */
	private int PERIOD_MS_TO_CHECK_PROFILE = 6000;
	private int MAX_COUNT_OF_PROFILE_CHECK = 40;
	private int DELAY_MS_TO_NOTIFY_CONNECTABLE = 2000;
	/**
	 * Shared by CheckProfileTask and startCheckConnectable; reset after an error is reported or
	 * when the stable-connection timer fires.
	 */
	private int mConnectionErrorCounter = 0;

	private Handler mHandler;

	private SppListenerMgr mSppListenerMgr = new SppListenerMgr();

	public final void addSppStateListener(String ownerID, SppListener listener) {
		mSppListenerMgr.addListener(ownerID, listener);
	}

	/**
	 * Stops the reader before disconnecting. The reader's flag is cleared, so an IOException from
	 * its blocked read during disconnect is logged as "by user".
	 */
	@Override
	public final synchronized int close() {
		logger.d(TAG, "function = close()");
		synchronized (mFlowLock) {
			stopConnectedThread();
			return doDisconnect();
		}
	}

	/**
	 * Reacts only to A2DP state changes for the device in linkParam; events arriving before open
	 * sets linkParam are dropped. A CONNECTED event calls postA2dpConnected, which does nothing
	 * unless a connectable check is running.
	 */
	public BroadcastReceiver mPhoneStateListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
						BluetoothProfile.STATE_DISCONNECTED);
				logger.d(TAG, "variable = mA2dpListener: ACTION_CONNECTION_STATE_CHANGED");
				logger.d(TAG, "variable = state: " + state);
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device == null || linkParam == null) {
					return;
				}
				logger.d(TAG, "variable = BDA: " +device.getAddress());
				if (!device.getAddress().equalsIgnoreCase(
						linkParam.getLinkAddress())) {
					return;
				}

				if (state == BluetoothProfile.STATE_CONNECTING) {
					logger.d(TAG, "state = BluetoothA2dp STATE_CONNECTING");
				} else if (state == BluetoothProfile.STATE_CONNECTED) {
					logger.d(TAG, "state = BluetoothA2dp STATE_CONNECTED");
					postA2dpConnected();
				}
			}
		}
	};

	/**
	 * Stops both timers before unregistering the receiver and closing the A2DP proxy; an
	 * unregister exception, such as a receiver already removed, is only logged. Listeners are
	 * cleared before close, so the disconnect notification close posts reaches the manager after
	 * clearListener.
	 */
	@Override
	public final void destroy() {
		logger.d(TAG, "function = destroy()");
		stopCheckConnectable();
		stopStableConnectionTimer();
		try {
			context.unregisterReceiver(mPhoneStateListener);
		} catch (Exception e) {
			logger.e(e);
		}
		if (mBluetoothAdapter != null) {
			if (a2dpProxy != null)
				mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP,
						a2dpProxy);
		}
		mSppListenerMgr.clearListener();
		close();
	}

	/**
	 * Returns 0 or 2004. If createRfcomm returned null, connect throws NullPointerException, the
	 * general catch handles it, and the result is still 2004. The connected callback is posted to
	 * the handler instead of being called while the lock is held.
	 */
	private int doConnect(BluetoothDevice mEdrDevice) {
		logger.d(TAG, "function = doConnect, variable = "
				+ mEdrDevice.getAddress());
		synchronized (mFlowLock) {
			try {
				mbsSocket = createRfcomm(mEdrDevice);
				mbsSocket.connect();
				connected = true;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mSppListenerMgr.onSppConnected();
					}
				}, 1);
			} catch (IOException e) {
				logger.e(e);
				closeSocketQuietly();
				connected = false;
				return 2004;
			} catch (Exception e) {
				logger.e(e);
				closeSocketQuietly();
				connected = false;
				return 2004;
			}
			return 0;
		}
	}

	/**
	 * Closes the input stream, then the output stream, then the socket, and polls isConnected at
	 * most 3 times, 500 ms apart (1.5 s at most). isOk is true only when a socket existed and
	 * every close succeeded. A second close therefore finds mbsSocket null, returns 2004 and posts
	 * no second disconnect callback.
	 */
	private int doDisconnect() {
		logger.d(TAG, "function = doDisconnect()");
		synchronized (mFlowLock) {
			boolean isOk = false;
			try {
				logger.d(TAG, "state = Trying to disconnect: "
						+ (linkParam != null ? linkParam.getLinkAddress() : null));
				if (mInStream != null) {
					mInStream.close();
					mInStream = null;
				}
				if (mOutStream != null) {
					mOutStream.close();
					mOutStream = null;
				}

				if (mbsSocket != null) {
					logger.d(TAG, "state = BluetoothSocket closing");
					mbsSocket.close();
					for (int i = 0; i < 3; i++) {
						if (mbsSocket.isConnected()) {
							try {
								Thread.sleep(500);
							} catch (Exception e) {
								logger.e(e);
							}
						} else {
							logger.d(TAG, "state = BluetoothSocket closed");
							break;
						}
					}
					mbsSocket = null;
					isOk = true;
				}
			} catch (Exception e) {
				// Fields are nulled even on failure, so the next open or listen starts from empty
				// state.
				mInStream = null;
				mOutStream = null;
				closeSocketQuietly();
				mbsSocket = null;
				logger.e(e);
				isOk = false;
			}
			connected = false;
			logger.d(TAG, "variable = isOk: " +isOk);
			if (isOk) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					logger.e(e);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mSppListenerMgr.onSppDisconnected();
					}
				});
			}
			if (isOk) {
				return 0;
			} else {
				return 2004;
			}
		}
	}

	/**
	 * Posts a disconnect notification whether or not anything closed; if close already posted one,
	 * listeners get two. Without an earlier listen, mServerSocket is null and the resulting
	 * exception is only logged.
	 */
	public final void stopListen() {
		try {
			close();
			mServerSocket.close();
			Thread.sleep(10);
		} catch (Exception e) {
			logger.e(e);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mSppListenerMgr.onSppDisconnected();
			}
		});

	}

	/**
	 * Depends on doConnect having set mbsSocket. Takes both streams and starts a reader tagged
	 * with the device address; on failure connected is cleared and 2004 returned.
	 */
	private int doInit(BluetoothDevice mEdrDevice) {
		logger.d(TAG, "function = doInit()");
		synchronized (mFlowLock) {
			try {
				mOutStream = mbsSocket.getOutputStream();
				mInStream = mbsSocket.getInputStream();
				startConnectedThread(mEdrDevice.getAddress());
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mSppListenerMgr.onSppInitialized();
					}
				}, 1);
			} catch (IOException e) {
				logger.e(e);
				connected = false;
				return 2004;
			} catch (Exception e) {
				logger.e(e);
				connected = false;
				return 2004;
			}
			return 0;
		}
	}

	/**
	 * Runs on the handler thread. A CONNECTED state triggers postA2dpConnected; in every case the
	 * proxy is then closed and nulled, so the next CheckProfileTask run requests a fresh one
	 * through getProfileProxy.
	 */
	private void checkA2dpState(final String address) {
		logger.d(TAG, "function = checkA2dpState("+address+")");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					BluetoothDevice edrDevice = mBluetoothAdapter
							.getRemoteDevice(address);
					int state = a2dpProxy.getConnectionState(edrDevice);
					if (state == BluetoothProfile.STATE_CONNECTED) {
						logger.d(TAG, "state = A2DP profile of "
								+ address + ": CONNECTED");
						postA2dpConnected();
					} else {
						logger.d(TAG, "state = A2DP profile of "
								+ address + ": " + state);
					}
					Thread.sleep(100);
					logger.d(TAG, "state = closeProfileProxy");
					mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP,
							a2dpProxy);
					a2dpProxy = null;
				} catch (Exception e) {
					logger.e(e);
				}

			}
		});
	}

	/**
	 * Acts only while the check timer exists, and stopCheckConnectable clears it, so repeated A2DP
	 * events call onSppReadyToReconnect once per check cycle. Sleeps
	 * DELAY_MS_TO_NOTIFY_CONNECTABLE (default 2000 ms) on the calling thread before notifying.
	 */
	public final void postA2dpConnected() {
		logger.d(TAG, "function = doPostActionOfA2dpConnected()");
		if (null != mTimerForCheckProfile) {
			stopCheckConnectable();
			logger.d(TAG, "variable = DELAY_MS_TO_NOTIFY_CONNECTABLE: " +DELAY_MS_TO_NOTIFY_CONNECTABLE);
			try {
				Thread.sleep(DELAY_MS_TO_NOTIFY_CONNECTABLE);
			} catch (Exception e) {
				logger.e(e);
			}
			mSppListenerMgr.onSppReadyToReconnect();
			startStableConnectionTimer();

		}
	}

	/**
	 * Creates an RFCOMM socket for the UUID in linkParam; returns null if creation throws.
	 */
	private BluetoothSocket createRfcomm(BluetoothDevice device) {
		logger.d(TAG, "function = createRfcomm: " +linkParam.getSppUUID().toString());
		BluetoothSocket socket = null;
		try {
			socket = device.createRfcommSocketToServiceRecord(linkParam
					.getSppUUID());
		} catch (Exception e) {

		}
		return socket;
	}

	private void closeSocketQuietly() {
		if (mbsSocket != null) {
			try {
				mbsSocket.close();
			} catch (IOException ce) {
				logger.e(ce);
			}
			mbsSocket = null;
		}
	}

	/**
	 * Cancels any earlier reader before starting a new one; listen passes null because no address
	 * is known there.
	 */
	public final void startConnectedThread(String bdAddr) {
		stopConnectedThread();
		mConnectedThread = new ConnectedThread();
		mConnectedThread.bdAddr = bdAddr;
		mConnectedThread.start();
	}

	private BluetoothServerSocket mServerSocket = null;

	/**
	 * Returns null on IOException; listen's accept then throws NullPointerException, which its
	 * general catch turns into false.
	 */
	private BluetoothServerSocket listenRfcomm(String pNote, UUID uuid) {
		BluetoothServerSocket tmpServerSocket = null;
		try {
			tmpServerSocket = mBluetoothAdapter
					.listenUsingRfcommWithServiceRecord(pNote, uuid);
		} catch (IOException e) {
		}
		return tmpServerSocket;
	}

	private ConnectedThread mConnectedThread;

	/**
	 * Reads only while mbsSocket is set. An IOException closes the whole link and ends the thread,
	 * while any other exception is logged and the loop continues.
	 */
	public class ConnectedThread extends Thread {
		public String bdAddr;
		private volatile boolean mmIsRunning = true;

		public ConnectedThread() {
		}

		public final void cancel() {
			this.mmIsRunning = false;
			logger.d(TAG, "state = ConnectedThread cancel");
		}

		@Override
		public final void run() {
			logger.d(TAG, "state = ConnectedThread running");
			while (this.mmIsRunning) {
				try {
					if (mbsSocket != null) {
						handleInputStream();
					}
				} catch (IOException e) {
					if (this.mmIsRunning)
						logger.d(TAG, "state = Connected thread IO exec: "
								+e.getMessage());
					else
						logger.d(TAG, "state = Connected thread IO exec: "
								+e.getMessage() +"--by user");
					close();
					return;
				} catch (IndexOutOfBoundsException e) {
					logger.e(e);
					e.printStackTrace();
				} catch (Exception e) {
					logger.e(e);
					e.printStackTrace();
				}
			}
			logger.d(TAG, "state = ConnectedThread closed");
		}
	}

	/**
	 * Copies exactly the bytes read, so a 5-byte read delivers a 5-byte array. A zero or negative
	 * count delivers nothing.
	 */
	private void handleInputStream() throws IOException {
		byte[] buf = new byte[2000];
		int readSize = mInStream.read(buf);
		if (readSize > 0) {
			byte[] _buf = new byte[readSize];
			System.arraycopy(buf, 0, _buf, 0, readSize);
			logger.d(TAG, "recv = " +Converter.byte2HexStr(_buf));
			mSppListenerMgr.onSppDataReceived(_buf);
		}
	}

	/**
	 * Only clears the reader's flag; the thread ends after its current read returns.
	 */
	public final void stopConnectedThread() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	@Override
	public final boolean isOpened() {
		return connected;
	}

	/**
	 * Registers the A2DP receiver immediately, and destroy unregisters it; a failed registration
	 * is only logged.
	 */
	public SppController(Context context, Handler handler) {
		mHandler = handler;
		this.context = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		try {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
			this.context.registerReceiver(mPhoneStateListener, iFilter);
		} catch (Exception e) {
			logger.e(e);
		}
	}

	/**
	 * When the A2DP proxy binds, stores it and checks the state of linkParam's device.
	 */
	public class MyProfileServiceListener implements
			BluetoothProfile.ServiceListener {

		@Override
		public final void onServiceConnected(int profile, BluetoothProfile proxy) {
			logger.d(TAG, "function = onServiceConnected, variable = profile is "
					+profile);
			if (profile == BluetoothProfile.A2DP) {
				a2dpProxy = (BluetoothA2dp) proxy;
				checkA2dpState(linkParam.getLinkAddress());
			}
		}

		@Override
		public final void onServiceDisconnected(int profile) {
			logger.d(TAG, "function = onServiceDisconnected, variable = profile is "
					+profile);
			if (profile == BluetoothProfile.A2DP) {
				a2dpProxy = null;
			}
		}
	}

	public static MyProfileServiceListener profileServiceListener;

	/**
	 * Returns 2002 when there is no adapter, the adapter is disabled, the address is null or the
	 * device is missing; otherwise returns doConnect's result. linkParam is stored before these
	 * checks, so the receiver filters by it even after a failed open, and the logger is replaced
	 * with one keyed by the address.
	 */
	@Override
	public final synchronized int open(LinkParam linkParam) {
		logger.d(TAG, "function = open: " +linkParam.getLinkAddress());
		logger = LorvevelLoggerMgr.getInstance().getLogger(
				linkParam.getLinkAddress());
		this.linkParam = (SppLinkParam) linkParam;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null || linkParam.getLinkAddress() == null) {
			logger.e(TAG, "error = BluetoothAdapter not initialized or invalid parameter.");
			return 2002;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			logger.e(TAG, "error = mBluetoothAdapter is not enable.");
			return 2002;
		}

		BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(linkParam.getLinkAddress());
		if (device == null) {
			logger.e(TAG, "error = Device not found.");
			return 2002;
		}
		return doConnect(device);
	}

	/**
	 * Blocks in accept until a client connects. Takes the streams and starts the reader itself, so
	 * no init call follows. Returns false on failure, closing the link only for IOException.
	 */
	public final boolean listen(UUID uuid) {
		logger.d(TAG, "state = start socket server listen...");
		if (!mBluetoothAdapter.isEnabled()) {
			return false;
		}
		try {
			mServerSocket = listenRfcomm("SPP_Server", uuid);
			mbsSocket = mServerSocket.accept();
			mOutStream = mbsSocket.getOutputStream();
			mInStream = mbsSocket.getInputStream();
			connected = true;
			logger.d(TAG, "variable = mIsConnectOK true");
			startConnectedThread(null);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mSppListenerMgr.onSppConnected();
				}
			});
		} catch (IOException e) {
			logger.e(e);
			close();
			return false;
		} catch (Exception e) {
			logger.e(e);
			return false;
		}
		return true;
	}

	/**
	 * Returns 2003 when the device is missing or the link is not open; open must succeed first.
	 */
	@Override
	public final int init() {
		BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(linkParam.getLinkAddress());
		if (device == null) {
			logger.e(TAG, "error = Device not found.");
			return 2003;
		}
		if (!isOpened()) {
			logger.e(TAG, "error = device not connected.");
			return 2003;
		}
		return doInit(device);
	}

	public final void removeSppStateListener(String ownerID) {
		mSppListenerMgr.removeListener(ownerID);
	}

	/**
	 * Returns 1 on any failure, including a null stream before init or listen, and 0 on success.
	 */
	@Override
	public final int write(byte[] data) {
		synchronized (mFlowLock) {
			try {
				logger.d(TAG, "write = " +Converter.byte2HexStr(data));
				mOutStream.write(data);
			} catch (Exception e) {
				logger.e(e);
				return 1;
			}
			return 0;
		}
	}

	/**
	 * When the adapter is off the run returns without counting, so a disabled adapter never
	 * reaches the limit.
	 */
	public class CheckProfileTask extends TimerTask {
		@Override
		public final void run() {
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
				return;
			}
			logger.d(TAG, "variable = PERIOD_MS_TO_CHECK_PROFILE: " +PERIOD_MS_TO_CHECK_PROFILE);
			logger.d(TAG, "variable = MAX_COUNT_OF_PROFILE_CHECK: " +MAX_COUNT_OF_PROFILE_CHECK);
			logger.d(TAG, "variable = mConnectionErrorCounter: " +mConnectionErrorCounter);
			if (mConnectionErrorCounter >= MAX_COUNT_OF_PROFILE_CHECK) {
				logger.d(TAG, "state = Check Connectable Timeout!!");
				stopCheckConnectable();
				mSppListenerMgr.onSppError(2002);
				mConnectionErrorCounter = 0;
				return;
			}
			mConnectionErrorCounter++;
			// Without a proxy, requests one, and its listener runs the check once bound; otherwise
			// checks directly.
			if (null == a2dpProxy) {
				logger.d(TAG, "state = getProfileProxy: A2DP");
				profileServiceListener = new MyProfileServiceListener();
				mBluetoothAdapter.getProfileProxy(context,
						profileServiceListener, BluetoothProfile.A2DP);
			} else {
				checkA2dpState(linkParam.getLinkAddress());
			}
		}
	}

	/**
	 * Fires once after the stable period: resets the counter and discards its timer, so
	 * startCheckConnectable stops counting restarts as failures.
	 */
	public class TimerTaskForConnectionError extends TimerTask {
		@Override
		public final void run() {
			synchronized (mFlowLock) {
				mConnectionErrorCounter = 0;
				mTimerForConnectionError.cancel();
				mTimerForConnectionError = null;
			}
		}
	}

	/**
	 * If the stable timer is still pending, meaning a new check began within 2 × period of the
	 * last readiness, the restart counts as a failure. Reaching MAX_COUNT_OF_PROFILE_CHECK reports
	 * 2002 instead of scheduling. Otherwise the first check runs one full period after this call.
	 */
	@Override
	public final void startCheckConnectable() {
		logger.d(TAG, "function = startCheckConnectable");
		synchronized (mFlowLock) {
			if (mTimerForCheckProfile != null) {
				mTimerForCheckProfile.cancel();
				mTimerForCheckProfile = null;
			}
			if (mTimerTaskForCheckProfile != null) {
				mTimerTaskForCheckProfile.cancel();
				mTimerTaskForCheckProfile = null;
			}
			if (mTimerForConnectionError != null) {
				logger.d(TAG, "variable = mConnectionErrorCounter: "
						+mConnectionErrorCounter);
				mConnectionErrorCounter++;
			}
			if (mConnectionErrorCounter >= MAX_COUNT_OF_PROFILE_CHECK) {
				mSppListenerMgr.onSppError(2002);
				mConnectionErrorCounter = 0;
			} else {
				mSppListenerMgr.onSppWaitingReady();
				mTimerTaskForCheckProfile = new CheckProfileTask();
				mTimerForCheckProfile = new Timer();
				mTimerForCheckProfile.schedule(mTimerTaskForCheckProfile,
						PERIOD_MS_TO_CHECK_PROFILE, PERIOD_MS_TO_CHECK_PROFILE);
			}
		}
	}

	/**
	 * Daemon timer that fires once after twice the period (12000 ms by default); the 2L keeps the
	 * product in long arithmetic.
	 */
	public final void startStableConnectionTimer() {
		logger.d(TAG, "function = startStableConnectionTimer");
		synchronized (mFlowLock) {
			stopStableConnectionTimer();
			mTimerForConnectionError = new Timer(true);
			mTimerTaskForConnectionError = new TimerTaskForConnectionError();
			mTimerForConnectionError.schedule(mTimerTaskForConnectionError,
					PERIOD_MS_TO_CHECK_PROFILE * 2L);
		}
	}

	/**
	 * Safe to call repeatedly; fields already null are skipped.
	 */
	public final void stopStableConnectionTimer() {
		logger.d(TAG, "function = stopStableConnectionTimer");
		synchronized (mFlowLock) {
			if (mTimerForConnectionError != null) {
				mTimerForConnectionError.cancel();
				mTimerForConnectionError = null;
			}
			if (mTimerTaskForConnectionError != null) {
				mTimerTaskForConnectionError.cancel();
				mTimerTaskForConnectionError = null;
			}
		}
	}

	/**
	 * Cancels both the timer and its task and nulls them, which also turns postA2dpConnected into
	 * a no-op.
	 */
	@Override
	public final void stopCheckConnectable() {
		logger.d(TAG, "function = stopCheckConnectable()");
		synchronized (mFlowLock) {
			if (mTimerForCheckProfile != null) {
				mTimerForCheckProfile.cancel();
				mTimerForCheckProfile = null;
			}
			if (mTimerTaskForCheckProfile != null) {
				mTimerTaskForCheckProfile.cancel();
				mTimerTaskForCheckProfile = null;
			}
		}
	}

	/**
	 * Values are not validated and apply from the next schedule. Timer.schedule throws
	 * IllegalArgumentException for a negative delay or a non-positive period, so periodMS must be
	 * above 0.
	 */
	@Override
	public final void setReconnectParam(int periodMS, int maxLoopCount,
			int reconnectDelayMS) {
		logger.d(TAG, "function = setReconnectParam, variable = periodMS: "
				+periodMS +"; maxLoopCount: " +maxLoopCount
				+"; reconnectDelayMS: " +reconnectDelayMS);
		PERIOD_MS_TO_CHECK_PROFILE = periodMS;
		MAX_COUNT_OF_PROFILE_CHECK = maxLoopCount;
		DELAY_MS_TO_NOTIFY_CONNECTABLE = reconnectDelayMS;
	}
}
