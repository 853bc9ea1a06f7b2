/*
 * Runs a foreground BLE service that handles three kinds of request, chosen by the start intent's
 * action: presenting a stored key to a lock, receiving a distributed key from a PC, and writing an
 * RSSI threshold to a device. onStartCommand checks the serial extra, stores that action's
 * parameters and puts one of three ResponseCallback objects into currentHandler, then starts a
 * scan. parseAdvertisement accepts a device only if its signal is strong enough and its room type
 * and room fit that flow. onRecvEnd then routes each received packet, by channel and command code,
 * to the active handler. The result field starts at 254 and is overwritten as steps succeed or
 * fail. onServiceStop reads it, together with mode and scanResult, and sends one notify broadcast
 * whose type depends on the handler.
 */
package com.zallania.alv2core.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;

import app.ble.service.BleService;
import app.ble.service.KeyRowQuery;
import app.alv2.ble.service.ResponseCallback;
import app.alv2.ble.service.ScanTask;
import app.alv2.ble.service.SerialValidator;

import app.alv2.ble.data.BleStats;
import vendor.lock.sdk.db.DbHelper;
import app.alv2.ble.data.KeyEntry;
import vendor.lock.sdk.db.KeyRow;
import app.alv2.ble.data.NgState;
import app.alv2.ble.data.RecordDbHelper;
import app.alv2.ble.data.StatusRecord;

import net.velnebex.passport.android.fi.R;

import app.util.Bytes;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

public class Alv2Service extends BleService {

	/**
	 * Shared formatter with a two-digit year; the audit and NG handlers use it only to format
	 * dates for log lines.
	 */
	@SuppressLint("SimpleDateFormat")
	public static DateFormat dateTimeFormat = new SimpleDateFormat("yy/MM/dd HH:mm");

	/**
	 * Assigned only while disconnected. It is compared by identity with recvHandler and
	 * setRssiHandler, and any other value is handled as the key-presentation (auth) flow.
	 */
	public ResponseCallback currentHandler;

	/**
	 * Key row loaded for action_auth. parseAdvertisement uses its room and rooms to match devices,
	 * sendCardData sends its fields, and its date becomes the date of a cached key.
	 */
	public KeyRowQuery keyInfo;
	/**
	 * Status code sent by onServiceStop. 254 is the undecided value, which onServiceStop replaces
	 * with 249 or 250 depending on the flow.
	 */
	public int result;

	public byte[] tempKey;		// 現在の一時鍵
	public byte[] attrData;	// 一時鍵に付随する情報

	/**
	 * Room a distributed key must belong to. It is checked both in the advertisement filter and
	 * against the received attribute data; the default is -1.
	 */
	public long recvRoom;
	/**
	 * When true, the auth flow first tries a shared secret cached for the device's MAC address.
	 * After a successful unlock of a roomType 2 device it saves the secret it used.
	 */
	public boolean keyCacheEnabled;

	public byte setRssi;
	/**
	 * Base RSSI limit in dBm. The device's advertised rssiOffset is added before comparing, so a
	 * limit of -100 with offset 10 requires an rssi of at least -90.
	 */
	public int rssiThreshold;
	/**
	 * Used instead of rssiThreshold for roomType 0 advertisements in the auth flow. It defaults to
	 * rssiThreshold when the extra is absent.
	 */
	public int commonRssiThreshold;

	/**
	 * Shared stats object: count goes up on every auth result that is parsed, and tempKey holds
	 * the key received in the receive flow.
	 */
	public BleStats keyState;
	/**
	 * Row id of the key inserted by the receive flow, or -1 when the row was not inserted. It is
	 * sent in the type 101 broadcast.
	 */
	public long keyId;				// 取得時の鍵ID

	@Override
	public void onCreate() {
		super.onCreate();
		keyState = BleStats.getInstance(this);
		// Starts undecided, so a stop before any outcome gets one of the fallback codes in
		// onServiceStop.
		result = 254;
	}

	/**
	 * onStartCommand(Intent)実行時にスキャンを実施します。
	 *
	 * @param intent インテント
	 *
	 * ### EXTRA PARAM DETAIL #############################
	 *
	 * action_auth:操作鍵タッチ
	 * ext_key_id : 鍵ID
	 * ext_rssi_th : 操作対象の電波強度しきい値
	 * ext_common_rssi_th : 共有部の電波強度しきい値
	 * ext_scan_timeout : スキャン実行時間（タイムアウト）
	 * ext_key_cache : 鍵キャッシュの使用有無
	 * ext_filter_mac : MACアドレスフィルタ（String配列）
	 *
	 * action_recv:配信鍵受信
	 * ext_rssi_th : 操作対象の電波強度しきい値
	 * ext_scan_timeout : スキャン実行時間（タイムアウト）
	 * ext_recv_room : 受信PCの部屋指定
	 *
	 * action_set_rssi:RSSI設定
	 * ext_rssi_th : 操作対象の電波強度しきい値
	 * ext_common_rssi_th : 共有部の電波強度しきい値
	 * ext_scan_timeout : スキャン実行時間（タイムアウト）
	 * ext_set_rssi : 設定したいRSSI値
	 *
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent has no action or serial to act on, so the service ends at once.
		if (intent == null) {
			finishOrDisconnect();
			return START_NOT_STICKY;
		}

		// Serial認証
		if (!SerialValidator.isValid(intent.getStringExtra("ext_serial"))) {
			finishOrDisconnect();
			return START_NOT_STICKY;
		}

		String cmd = intent.getAction();


		//
		// 停止通知
		//
		if ("action_scan_stop".equals(cmd)) {
			// Ignored while a disconnect or stop is already pending, so the finish sequence is not
			// entered twice. Otherwise a user stop records 252.
			if (state != ConnectionState.WAIT_DISC && state != ConnectionState.WAIT_STOP) {
				stopScan();
				result = 252;
				finishOrDisconnect();
				return START_NOT_STICKY;
			}
			return START_NOT_STICKY;
		}

		// Used only if no action branch below sets it; every branch uses a default of 10000. It is
		// copied into pendingCount when scanning starts.
		int scanTimeout = 1000;

		if ("action_auth".equals(intent.getAction())) {
			// A request that arrives during a session changes nothing: its parameters are skipped,
			// and the start block below is skipped as well because the state is not DISC.
			if (state != ConnectionState.DISC) {
				// 切断状態ではない場合
			} else {
				// ext_key_id
				final long keyId = intent.getLongExtra("ext_key_id", -1);

				{
					// The database helper is opened and closed just for this lookup. keyInfo keeps
					// the row for the rest of the session.
					SQLiteOpenHelper helper = new DbHelper(this);
					try {
						keyInfo = KeyRowQuery.find(helper.getReadableDatabase(), keyId);
					} finally {
						helper.close();
					}
				}

				// Without a key row there is nothing to present, so the session ends with 251.
				if (keyInfo == null) {
					log("鍵データがありません");
					result = 251;
					finishOrDisconnect();
					return START_NOT_STICKY;
				}

				currentHandler = authHandler;
				// ext_rssi_th
				rssiThreshold = intent.getIntExtra("ext_rssi_th", -100);
				// ext_common_rssi_th
				commonRssiThreshold = intent.getIntExtra("ext_common_rssi_th", rssiThreshold);
				// ext_scan_timeout
				scanTimeout = intent.getIntExtra("ext_scan_timeout", 10000);
				// ext_key_cache
				keyCacheEnabled = intent.getBooleanExtra("ext_key_cache", true);
				// ext_filter_mac
				this.filterAddresses = intent.getStringArrayExtra("ext_filter_mac");
				retryCount = 0;

				log(String.format(Locale.US, "scan_auth room=%d", keyInfo.room));
			}
		}

		// The receive flow sets no common threshold, because its filter uses only rssiThreshold.
		if ("action_recv".equals(intent.getAction())) {
			if (state != ConnectionState.DISC) {
				// 切断状態ではない場合
			} else {
				currentHandler = recvHandler;
				// ext_rssi_th
				rssiThreshold = intent.getIntExtra("ext_rssi_th", -100);
				// ext_scan_timeout
				scanTimeout = intent.getIntExtra("ext_scan_timeout", 10000);
				// ext_recv_room
				recvRoom = intent.getLongExtra("ext_recv_room", -1);
				retryCount = 60;

				log(String.format(Locale.US, "scan_recv room=%d", recvRoom));
			}
		}

		if ("action_set_rssi".equals(intent.getAction())) {
			if (state != ConnectionState.DISC) {
				// 切断状態ではない場合
			} else {
				currentHandler = setRssiHandler;
				// ext_rssi_th
				rssiThreshold = intent.getIntExtra("ext_rssi_th", -100);
				// ext_common_rssi_th
				commonRssiThreshold = intent.getIntExtra("ext_common_rssi_th", rssiThreshold);
				// ext_scan_timeout
				scanTimeout = intent.getIntExtra("ext_scan_timeout", 10000);
				// ext_set_rssi
				setRssi = intent.getByteExtra("ext_set_rssi", (byte) 0);
			}
		}

		boolean started = true;

		if (state == ConnectionState.DISC) {
			// 切断状態の場合
			boolean ready;
			// The assignments inside the conditions fill the cached manager and adapter fields
			// only the first time. Later starts reuse them.
			if (bluetoothManager == null
					&& (bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE)) == null) {
				String msg = "Unable to initialize BluetoothManager.";
				log(msg);
				ready = false;
			} else if (bluetoothAdapter == null && (bluetoothAdapter = bluetoothManager.getAdapter()) == null) {
				String msg = "Unable to obtain a BluetoothAdapter.";
				log(msg);
				ready = false;
			} else if (bluetoothAdapter.isEnabled()) {
				// 位置情報の有効確認
				final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
				// Bluetooth being on is not enough: either the GPS or the network location
				// provider must also be enabled before scanning.
				ready = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
						locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} else {
				log("bluetooth adapter is off");
				ready = false;
			}

			if (!ready) {
				// Bluetooth or location is unavailable; this is 253. A missing coarse-location
				// permission gives 248 instead.
				result = 253;
			} else if (PackageManager.PERMISSION_GRANTED == getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, getPackageName())) {
				if (state == ConnectionState.DISC) {
					// スキャン開始
					log("スキャン開始");
					// mode 0 means no suitable device has been seen yet. onServiceStop reads it to
					// choose between 249 and 250.
					pendingCount = scanTimeout;
					mode = 0;
					lastActivity = new Date();
					setState(ConnectionState.SCAN);

					// Scans without a service UUID filter and passes this service as the callback.
					// On success a ScanTask runs every 20 ms starting immediately; on failure the
					// state is reset to DISC.
					if (bluetoothAdapter.startLeScan(null, this)) {
						timer = new Timer();
						timer.schedule(new ScanTask(this), new Date(), 20);
					} else {
						setState(ConnectionState.DISC);
						log("初期化異常：停止しました");
						started = false;
					}
				}
				// The notification's tap action is a one-shot, immutable service intent (request
				// code 100) that carries the stop action and the same serial.
				if (started) {

					// ステータスバーに停止通知を表示

					// 停止intentをPendingIntentにセット
					Intent stopIntent = new Intent(this, Alv2Service.class);
					stopIntent.setAction("action_scan_stop");
					stopIntent.putExtra("ext_serial", intent.getStringExtra("ext_serial"));
					PendingIntent pendingStopIntent = PendingIntent.getService(this, 100, stopIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

					Notification.Builder builder = new Notification.Builder(this, "muji_channel_01");
					builder.setSmallIcon(android.R.drawable.ic_menu_search);
					builder.setContentTitle(this.getString(R.string.ble_notify_title));
					builder.setContentText(getString(R.string.ble_notify_message));
					builder.setContentIntent(pendingStopIntent);

					// ForegroundServiceにする(ステータスバーにアイコンを表示させる)
					startForeground(1000, builder.build());
					return START_NOT_STICKY;
				}
				// Start failed after the state was set back to DISC. result is still 254 here, so
				// onServiceStop applies its fallback codes.
				log("スキャンの開始に失敗しました");
			} else {
				// 位置許可設定がoffの場合
				result = 248;
			}
			finishOrDisconnect();
		}

		return START_NOT_STICKY;
	}

	/**
	 * 記録したRSSIとの比較によりメッセージモードを判定
	 */
	@Override
	public ScanResult parseAdvertisement(byte[] record, int rssi) {
		// A null from the superclass means the record was not recognised. Returning null from this
		// method rejects the device.
		ScanResult scanResult = super.parseAdvertisement(record, rssi);

		if (scanResult != null) {
			// ログ
			log(String.format(Locale.ROOT, "ADV:roomType=%d, room=%d, rssi_offset=%d, recvRssi=%d", scanResult.roomType, scanResult.room, scanResult.rssiOffset, rssi));
			log(String.format(Locale.US, "rssiTh:%d, commonRssiTh:%d", rssiThreshold, commonRssiThreshold));

			// RSSI確認
			if (currentHandler == recvHandler) {
				// The receive flow accepts only roomType 255 devices advertising exactly recvRoom,
				// with rssi at least rssiThreshold plus the offset.
				if ((rssiThreshold + scanResult.rssiOffset) <= rssi &&
						Bytes.unsignedByte(scanResult.roomType) == 255 &&
						scanResult.room == recvRoom) {
					return scanResult;
				}
			} else if (currentHandler == setRssiHandler) {
				// The RSSI-setting flow accepts any device whose room type is not 255, as long as
				// the signal is strong enough.
				if ((rssiThreshold + scanResult.rssiOffset) <= rssi &&
						Bytes.unsignedByte(scanResult.roomType) != 255) {
					return scanResult;
				}
			} else {
				// roomType 2 devices must also match the key's rooms. mode moves to 1 when the
				// signal is strong but the room differs, and to 2 when the device is accepted.
				if (Bytes.unsignedByte(scanResult.roomType) == 2) {
					if ((rssiThreshold + scanResult.rssiOffset) <= rssi) {
						mode = 1;
						KeyRow row = this.keyInfo;
						// room一致の判定
						boolean match = row.room == 0 || row.room == scanResult.room;
						if (!match) {
							for (long r : row.rooms) {
								if (r == scanResult.room) {
									match = true;
									break;
								}
							}
						}
						if (match) {
							mode = 2;
							return scanResult;
						}
					}
				} else if (scanResult.roomType == 255) {
					// なにもしない
				} else {
					// Example: with commonRssiThreshold -80 and offset -5, a roomType 0 device is
					// accepted at rssi -85 or above.
					int threshold = (scanResult.roomType == 0) ? commonRssiThreshold : rssiThreshold;
					if ((threshold + scanResult.rssiOffset) <= rssi) {
						mode = 2;
						return scanResult;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void onRecvEnd(byte uuid, byte[] data, int length) {
		log(String.format("受信:%02x:%s", uuid, Bytes.toHex(data, 0, length)));

		// The first argument is the channel. Channel 0 goes to the base response handling, channel
		// 1 carries key-exchange (2) and key-load (5) replies in its first byte, and channel 2
		// starts with a command code.
		switch (uuid) {
			case 0:
				onResponse(data);
				break;

			case 1:
				switch(data[0]) {
					case 2:
						currentHandler.onKeyExchangeResponse(data, length);
						break;
					case 5:
						currentHandler.onKeyLoadResponse(data, length);
						break;
				}
				break;

			case 2:
				if (data.length < 2) {
					log("データ異常");
					finishOrDisconnect();
					break;
				}

				ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
				// ByteBuffer reads big-endian by default, so bytes 0x02 0x01 give command 513.
				short cmd = buffer.getShort();

				switch (cmd) {
					case 513:
						log("受信:キー情報通知");
						currentHandler.onCardInfo(data, length);
						break;

					case 514:
						log("受信:キー付属情報通知");
						currentHandler.onAttrInfo(data, length);
						break;

					case 515:
						log("受信:オーディット書込み要求");
						currentHandler.onAuditWriteRequest(data, length);
						break;

					case 517:
						// buffer.get() reads the byte after the command, which is the same data[2]
						// status byte that onAuthResult checks.
						log("受信:有効判定結果通知:" + buffer.get());
						currentHandler.onAuthResult(data, length);
						break;

					// Unknown commands are only logged; the session continues.
					default:
						log("受信:未対応のコマンド:");
						break;
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onServiceStop() {

		if (currentHandler == recvHandler) {
			// In the receive flow, 254 becomes 249 only when no PC was found. If a PC was found,
			// the undecided 254 is broadcast as it is.
			if (result == 254 && this.scanResult == null) {
				result = 249; // pc未検出のため受信失敗
			}
			int res = result;
			long id = this.keyId;
			log(String.format("sendBroadcastRecvKeyId res=%02x", res));
			Intent broadcastIntent = new Intent("com.zallania.miwasppservice.action_notify");
			broadcastIntent.putExtra("ext_notify_type", 101);
			broadcastIntent.putExtra("ext_result", res);
			broadcastIntent.putExtra("ext_key_id", id);
			sendBroadcast(broadcastIntent);
		} else if (currentHandler == setRssiHandler) {
			// In the RSSI flow, any undecided stop is reported as 249.
			if (result == 254) {
				// 予期しない停止は接続失敗
				result = 249;
			}
			int res = result;
			log(String.format(Locale.US, "sendBroadcast type=%d res=%02x", 102, res));
			Intent broadcastIntent = new Intent("com.zallania.miwasppservice.action_notify");
			broadcastIntent.putExtra("ext_notify_type", 102);
			broadcastIntent.putExtra("ext_result", res);
			sendBroadcast(broadcastIntent);
		} else {
			String address;
			int roomType;
			long room;

			if (this.scanResult != null) {
				address = this.scanResult.address;
				roomType = this.scanResult.roomType;
				room = this.scanResult.room;
			} else {
				// With no accepted device, an undecided stop becomes 249 if no lock was seen, or
				// 250 if a lock was in range but served no room of the key. mode 2 leaves 254.
				if (result == 254) {
					// 予期しない停止はBTMax or BT未検出
					if (mode == 0) {
						result = 249;
					} else if (mode == 1) {
						result = 250;
					}
				}
				// With no device, the broadcast carries an empty address and zero room values.
				address = "";
				roomType = 0;
				room = 0;
			}

			broadcastUnlockResult(address, 100, result, room, roomType);
		}
	}

	@Override
	public void onConnected() {
		currentHandler.onConnected();
	}

	/**
	 * Auth flow: connect, then load a cached secret or run a key exchange, then send card data.
	 * The device then sends an audit write and an auth result.
	 */
	public ResponseCallback authHandler = new ResponseCallback() {

		@Override
		public void onAuditWriteRequest(byte[] data, int length) {

			// -------------------------  DB保存  -------------------------//
			boolean result = false;

			Alv2Service context = Alv2Service.this;

			RecordDbHelper helper = new RecordDbHelper(context);
			try {
				helper.db = helper.getWritableDatabase();

				// The 8 audit bytes begin at offset 4 of the packet. A shorter packet throws
				// inside the try block and produces a failure ack.
				byte[] audit = new byte[8];
				System.arraycopy(data, 4, audit, 0, 8);

				StatusRecord status = new StatusRecord(audit);
				context.log(String.format(Locale.US, "date=%s roomType=%d, room=%d, batt=%d",
						dateTimeFormat.format(status.date),
						status.roomType, status.room, status.battery
				));

				status.save(helper.db);

				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				helper.close();
			}
			// -------------------------  DB保存  -------------------------//

			final byte ack = (byte) (result ? 0x00 : 0x01);
			short cmd = (short) 516;
			// The reply is 3 bytes: command 516 big-endian followed by the ack byte, written on
			// channel 3.
			ByteBuffer buffer = ByteBuffer.allocate(1 + 2);
			buffer.putShort(cmd);
			buffer.put(ack);
			int uuid = 3;
			int writeSleep = 200;

			context.log("送信:オーディット応答");
			context.sendData(buffer.array(), (byte) uuid, writeSleep, null);
		}

		@Override
		public void onAuthResult(byte[] data, int length) {
			if (length >= 3) {
				// A status byte of 0 means the unlock succeeded; any other value goes to the NG
				// branch below.
				if (data[2] == 0) {
					log("onAuthRes: Success:00");
					keyState.count++;
					lastScanId = scanResult.room;
					lastScanTime = new Date();

					boolean storeKey = false;
					// keyEntry is still null only when this connection ran a full key exchange, so
					// only a newly agreed secret is cached.
					if (Bytes.unsignedByte(scanResult.roomType) == 2 &&
							keyCacheEnabled &&
							keyEntry == null) {
						storeKey = true;
					}
					if (storeKey) {
						result = data[2];
						Date date = keyInfo.date;
						String address = getDeviceAddress();
						keyEntry = new KeyEntry();
						keyEntry.address = address;
						keyEntry.key = sharedSecret;
						keyEntry.date = date;

						// The save notice is byte 3 followed by the key date in seconds as 4
						// big-endian bytes. For example, 16909060 seconds gives 01 02 03 04.
						// saveTask runs after the write.
						ByteBuffer buffer = ByteBuffer.allocate(5);
						buffer.put((byte) 3);
						long value = keyEntry.date.getTime() / 1000;
						buffer.put(new byte[]{
								(byte) (value >> 24),
								(byte) (value >> 16),
								(byte) (value >> 8),
								(byte) value});
						log("送信:鍵セーブ通知");
						sendData(buffer.array(), (byte) 1, 200, saveTask);
					} else {
						result = data[2];
						finishOrDisconnect();
					}
					return;
				}
				// Failure replies must hold 20 bytes. The result code and the 16-byte NG record
				// both start at offset 4.
				if (length >= 20) {
					log(String.format("onAuthRes: res=%02x", data[4]));

					keyState.count++;

					result = data[4];

					byte[] cacheStoredData = new byte[16];
					System.arraycopy(data, 4, cacheStoredData, 0, cacheStoredData.length);

					// NG情報を読み込み
					if (NgState.instance == null) {
						NgState loaded = new NgState();
						NgState.instance = loaded;
						SharedPreferences pref = getSharedPreferences("ng.dat", Context.MODE_PRIVATE);
						loaded.error = pref.getInt("ng.error", 0x00);
						loaded.roomType = pref.getInt("ng.room_type", 0x00);
						loaded.spNo = pref.getInt("ng.sp_no", 0x00);
						loaded.battery = pref.getInt("ng.battery", 1);
						loaded.date = new Date(pref.getLong("ng.date", 0));
						loaded.room = pref.getLong("ng.room", -1);
					}

					// NG情報を更新
					NgState state = NgState.instance;
					state.error = cacheStoredData[0] & 0xff;
					state.roomType = cacheStoredData[1] & 0xff;
					state.spNo = cacheStoredData[2] & 0xff;
					state.battery = cacheStoredData[3] & 0xff;

					// 年(7bit)・月(4bit)・日(5bit)・時(5bit)・分(6bit)
					int year = (cacheStoredData[4] & 0xff) >>> 1;
					int month = ((cacheStoredData[4] & 0x01) << 3) | ((cacheStoredData[5] & 0xff) >>> 5);
					int day = cacheStoredData[5] & 0x1F;
					int hour = (cacheStoredData[6] & 0xff) >>> 3;
					int minute = ((cacheStoredData[6] & 0x07) << 3) | ((cacheStoredData[7] & 0xff) >>> 5);
					Calendar calendar = Calendar.getInstance();
					calendar.set(year + 2000, month - 1, day, hour, minute);
					state.date = calendar.getTime();
					// Bytes 8 to 11 are combined big-endian into an int and then stored in the
					// long room field.
					state.room = ((cacheStoredData[8] & 0xff) << 24) | ((cacheStoredData[9] & 0xff) << 16) |
							((cacheStoredData[10] & 0xff) << 8) | (cacheStoredData[11] & 0xff);

					SharedPreferences.Editor editor = getSharedPreferences("ng.dat", Context.MODE_PRIVATE).edit();
					editor.putInt("ng.error", state.error);
					editor.putInt("ng.room_type", state.roomType);
					editor.putInt("ng.sp_no", state.spNo);
					editor.putInt("ng.battery", state.battery);
					editor.putLong("ng.date", state.date.getTime());
					editor.putLong("ng.room", state.room);
					// commit writes synchronously, so the NG record is on disk before the session
					// ends.
					editor.commit();

					log(String.format(Locale.US, "error:%02x roomType=%d spNo=%d batt=%d date=%s, room=%d",
							state.error, state.roomType, state.spNo, state.battery, dateTimeFormat.format(state.date), state.room
					));
				} else {
					Alv2Service.this.log("onAuthRes:lengthError");
				}
			} else {
				Alv2Service.this.log("onAuthRes:lengthError");
			}
			finishOrDisconnect();
		}

		/**
		 * 接続時処理
		 */
		@Override
		public void onConnected() {

			String address = getDeviceAddress();

			log("CONNECTED MAC=" + address);

			// Cleared on every connection, so a cached key from another device is never used.
			keyEntry = null;
			if (address != null && keyCacheEnabled) {
				SQLiteOpenHelper helper = new DbHelper(Alv2Service.this);
				try {
					keyEntry = KeyEntry.find(helper.getReadableDatabase(), address);
				} finally {
					helper.close();
				}
			}
			if (keyEntry != null) {
				Date date = keyEntry.date;

				// The load request is byte 4 followed by the cached key's date in seconds, 4 bytes
				// big-endian. The device echoes this serial back for comparison.
				ByteBuffer buffer = ByteBuffer.allocate(5);
				buffer.put((byte) 4);
				long value = date.getTime() / 1000;
				buffer.put(new byte[]{
						(byte) (value >> 24),
						(byte) (value >> 16),
						(byte) (value >> 8),
						(byte) value});
				log("送信:鍵ロード要求");
				sendData(buffer.array(), (byte) 1, 200, null);
			} else {
				// Without a cache entry a full key exchange runs. If it cannot start, the session
				// ends.
				if (!startKeyExchange()) {
					finishOrDisconnect();
				}
			}
		}

		@Override
		public void onKeyLoadResponse(byte[] data, int length) {

			boolean ok = false;
			if (9 <= length) {
				log("受信:鍵ロード応答:" + (int) data[1]);
				// Byte 1 is the load status, bytes 2 to 5 the echoed serial and bytes 6 onward the
				// device's key checksum.
				if (data[1] == 0) {
					long value = keyEntry.date.getTime() / 1000;
					long serial = Bytes.readInt(data, 2);
					log(String.format(Locale.US, "s/n store:%d-recv:%d", value, serial));
					ok = (serial == value);

					byte[] key = keyEntry.key;
					// The checksum is the sum of the unsigned key bytes; for example, key {0x01,
					// 0xFF} sums to 256. Both the serial and the sum must match.
					int sharedKeyCheckSum = 0x00; // チェックサム算出
					for (byte d : key) {
						sharedKeyCheckSum += d & 0xFF;
					}
					int checksum = Bytes.readInt(data, 6);
					log(String.format(Locale.US, "sum store:%d-recv:%d", sharedKeyCheckSum, checksum));
					ok = (sharedKeyCheckSum == checksum) && ok;

					if (!ok) {
						log("sum不一致");
					} else {
						keyExchanged = true;
						sharedSecret = keyEntry.key;
					}
				}
			} else {
				log("invalid format");
			}

			if (ok) {
				sendCardData();
			} else {
				// Any mismatch or malformed reply drops the cache entry and falls back to a full
				// key exchange. This also keeps the new secret eligible for caching.
				keyEntry = null;
				startKeyExchange();
			}
		}

		/**
		 * 鍵交換
		 */
		@Override
		public void onKeyExchangeResponse(byte[] data, int length) {
			if (handleKeyResponse(data, length)) {
				// カードデータを送信する
				sendCardData();
			} else {
				log("鍵交換失敗");
				finishOrDisconnect();
			}
		}
	};

	public void sendCardData() {
		// 222 bytes: command 513, roomType, keyData, spNo and battery, with the rest left zero.
		// keyData must be at most 217 bytes or put overflows.
		ByteBuffer buffer = ByteBuffer.allocate(222);

		// コマンド
		buffer.putShort((short) 513);
		buffer.put(keyInfo.roomType);

		buffer.put(keyInfo.keyData);
		buffer.put(keyInfo.spNo);
		buffer.put(keyInfo.battery);

		log("送信:カードデータ");

		int uuid = 3;
		int writeTransitTime = 1000;
		sendData(buffer.array(), (byte) uuid, writeTransitTime, null);
	}

	public Runnable rssiSetDoneTask = new Runnable() {
		@Override
		public void run() {
			// Passed to sendData after the RSSI threshold write, so result 0 means the value was
			// sent.
			Alv2Service.this.result = 0;
			Alv2Service.this.log("RSSI設定完了");
			Alv2Service.this.finishOrDisconnect();
		}
	};

	/**
	 * Receive flow: connect, key exchange, card info with a 220-byte temporary key (513),
	 * attribute info (514), echo the key back, then an auth result that stores the key row.
	 */
	public ResponseCallback recvHandler = new ResponseCallback() {

		/**
		 * 接続時処理
		 */
		@Override
		public void onConnected() {
			String address = getDeviceAddress();
			log("CONNECTED-PC:" + address);
			startKeyExchange();
		}

		@Override
		public void onCardInfo(byte[] data, int length) {
			// At least 220 bytes are needed after the 2-byte command; shorter packets are ignored.
			// The key is also saved as hex in preferences.
			if (220 <= length - 2) {
				tempKey = new byte[220];
				System.arraycopy(data, 2, tempKey, 0, 220);
				keyState.tempKey = tempKey;

				// 一時鍵を保存
				SharedPreferences pref = getSharedPreferences("alv2_core.dat", Context.MODE_PRIVATE);
				String serialized = Bytes.toHex(keyState.tempKey);
				pref.edit()
						.putString("temp.temp_key", serialized)
						.commit();
			}
		}

		@Override
		public void onAttrInfo(byte[] data, int length) {

			boolean ok = false;
			// Needs 120 attribute bytes after the command. Both parts must be present before the
			// pair is checked against recvRoom.
			if (120 <= length - 2) {
				attrData = new byte[120];
				System.arraycopy(data, 2, attrData, 0, 120);
			}
			if (tempKey != null && attrData != null) {

				KeyRow info = new KeyRow(tempKey, attrData);

				if (info.room != recvRoom) {
					result = 254;
					ok = false;
				} else {
					ok = true;
				}

				// On a room match the temporary key is sent back as command 513, and the flow
				// waits for the auth result without finishing.
				if (ok) {
					byte[] newData = keyState.tempKey;
					ByteBuffer buffer = ByteBuffer.allocate(222);
					buffer.putShort((short) 513); // コマンド
					buffer.put(newData);
					int writeTransitTime = 2000;
					log("送信:カードデータ");
					sendData(buffer.array(), (byte) 3, writeTransitTime, null);
					return;
				}
				// On a room mismatch, command 5 is written and the session ends with result 254.
				writeCommand((short) 5, null);
			} else {
				log("不正な順序でコマンドを受信");
			}

			finishOrDisconnect();
		}

		@Override
		public void onAuthResult(byte[] data, int length) {

			if (tempKey != null && attrData != null) {
				if (length >= 3) {
					// A nonzero status byte becomes the result and ends the session without
					// storing anything.
					if (data[2] != 0) {
						log(String.format("onAuthRes ERROR:res=%02x", data[2]));
						result = data[2];
						finishOrDisconnect();
						return;
					}
					log("onAuthRes Success:00");

					//// 交信完了 ////
					byte[] binaryKey = keyState.tempKey;
					KeyRow newKeyRow = new KeyRow(binaryKey, attrData);

					long newKeyId;
					SQLiteOpenHelper helper = new DbHelper(Alv2Service.this);
					try {
						SQLiteDatabase db = helper.getWritableDatabase();
						// A room-0 key replaces every stored key and gets a fixed, far-future GMT
						// expiry.
						if (newKeyRow.room == 0) {
							// 上書き登録
							Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
							calendar.clear();
							calendar.set(2099, Calendar.DECEMBER, 31, 23, 59);
							newKeyRow.date = calendar.getTime();

							db.delete("alv2_key", null, null);
							newKeyId = newKeyRow.insert(db);
						} else {
							// 新規登録
							List<KeyRow> keys = KeyRow.queryAll(db);
							// A room-specific key is added only while no room-0 key is stored.
							// Otherwise nothing is inserted and keyId becomes -1.
							boolean add = true;
							for (KeyRow e : keys) {
								if (e.room == 0) {
									add = false;
									break;
								}
							}

							if (add) {
								newKeyId = newKeyRow.insert(db);
							} else {
								newKeyId = -1; // 登録済みの場合
							}
						}
					} finally {
						helper.close();
					}
					keyId = newKeyId;
					result = 0;
					// Reports success at once. WAIT_DISC with timeout 500 then waits briefly for
					// the disconnect instead of calling finishOrDisconnect.
					broadcastResult(111, 0);
					lastActivity = new Date();
					timeout = 500;
					setState(ConnectionState.WAIT_DISC);
					return;
				}
				log("onAuthRes 不正なコマンドを受診");
			} else {
				log("onAuthRes 不正な順序でコマンドを受診");
			}

			finishOrDisconnect();
		}

		@Override
		public void onKeyExchangeResponse(byte[] data, int length) {
			// On success nothing is sent here; the PC continues by sending card info.
			if (!handleKeyResponse(data, length)) {
				log("鍵交換失敗");
				finishOrDisconnect();
			}
		}
	};

	// RSSI設定
	public ResponseCallback setRssiHandler = new ResponseCallback() {

		@Override
		public void onKeyExchangeResponse(byte[] data, int length) {
			// After the key exchange, sends command 769 with the setRssi byte on channel 3.
			// rssiSetDoneTask then records success.
			if (handleKeyResponse(data, length)) {
				byte rssi = setRssi;
				ByteBuffer buffer = ByteBuffer.allocate(3);
				buffer.putShort((short) 769);
				buffer.put(rssi);
				log("送信:RSSI閾値");
				sendData(buffer.array(), (byte) 3, 200, rssiSetDoneTask);
			} else {
				log("鍵交換失敗");
				finishOrDisconnect();
			}
		}

		@Override
		public void onConnected() {
			String address = getDeviceAddress();
			log("CONNECTED-PC:" + address);
			startKeyExchange();
		}
	};

	// /////////////////////////////////////////////////////////////////////////////
	// メソッド
	// /////////////////////////////////////////////////////////////////////////////
	public final void broadcastUnlockResult(String address, int type, int res, long room, int roomType) {

		log(String.format("sendBroadcast res=%02x", res));

		Intent broadcastIntent = new Intent("com.zallania.miwasppservice.action_notify");
		broadcastIntent.putExtra("ext_notify_type", type);
		broadcastIntent.putExtra("ext_result", res);
		broadcastIntent.putExtra("ext_unlock_room", room);
		broadcastIntent.putExtra("ext_unlock_room_type", roomType);
		broadcastIntent.putExtra("ext_bt_max", address);

		sendBroadcast(broadcastIntent);
	}
}
