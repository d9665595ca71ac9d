/*
 * Holds one GATT connection at a time and turns its callbacks into broadcasts for the screens. A
 * client binds, calls initialize, then connect; once ACTION_GATT_SERVICES_DISCOVERED arrives,
 * ReadData and writeData can reach the characteristics of UUID_SERVICE. Data from a read or a
 * notification is formatted into the static EXTRA_DATA before ACTION_DATA_AVAILABLE goes out, so
 * receivers read the shared field instead of an intent extra, and each new packet overwrites it.
 * The flagged writeData records DATA_FLAG before writing, so the answer can be matched to that
 * write.
 */
package com.pritemex.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Bound service that holds the GATT connection to the device. GATT events are broadcast as
 * com.example.bluetooth.le.ACTION_*; the bytes of the last notification or read are left in
 * EXTRA_DATA as "AA 09 00 ...".
 */
public class BluetoothLeService extends Service {
	/**
	 * The device's service, its read and write characteristics, and the client configuration
	 * descriptor that switches notifications on and off.
	 */
	private static final UUID UUID_SERVICE = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
	private static final UUID UUID_READ = UUID.fromString("00001524-1212-efde-1523-785feabcd123");
	private static final UUID UUID_WRITE = UUID.fromString("00001525-1212-efde-1523-785feabcd123");
	private static final UUID UUID_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Prefix for every broadcast action; broadcastUpdate appends names such as
	 * ACTION_GATT_CONNECTED.
	 */
	private static final String ACTION = "com.example.bluetooth.le.";

	/**
	 * Static, so any component in the process can read it; each read or notification replaces it,
	 * and it is empty when the data was null or empty.
	 */
	public static String EXTRA_DATA = "";
	// Flag of the last flagged write; the receiver stores the answer under it and clears it.
	public static String DATA_FLAG = "";

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;

	/**
	 * Lets a bound client in the same process call the service directly through getService.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate("ACTION_GATT_CONNECTED");
				// Service discovery starts right after connecting, because the characteristics can
				// only be found once onServicesDiscovered reports success.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate("ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only a successful discovery is announced.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastData(characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications reach this callback only for characteristics that
			// setCharacteristicNotification has enabled.
			broadcastData(characteristic.getValue());
		}
	};

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(ACTION + action));
	}

	private void broadcastData(byte[] data) {
		StringBuilder sb = new StringBuilder();
		if (data != null) {
			for (byte b : data) {
				if (sb.length() > 0) sb.append(' ');
				// Each byte becomes two uppercase hex digits, separated by spaces: bytes 0xAA,
				// 0x09, 0x00 give "AA 09 00". A negative byte still prints as two digits, because
				// %X formats a byte as its unsigned value.
				sb.append(String.format("%02X", b));
			}
		}
		EXTRA_DATA = sb.toString();
		broadcastUpdate("ACTION_DATA_AVAILABLE");
	}

	/** False when the device has no Bluetooth adapter. */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// A null manager is treated the same as a device with no adapter.
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/** Opens a GATT connection, reusing the one already open for the same address. */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// With the same address, the existing GATT client reconnects instead of a second one being
		// created; with a different address, the old client is closed first, so only one is held.
		if (mBluetoothGatt != null) {
			if (address.equals(mBluetoothDeviceAddress)) {
				return mBluetoothGatt.connect();
			}
			mBluetoothGatt.close();
		}
		// autoConnect false asks for a direct connection attempt; the outcome arrives later in
		// onConnectionStateChange, so returning true means only that the attempt started.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// mBluetoothGatt is kept, so a later connect to the same address reuses it.
			mBluetoothGatt.disconnect();
		}
	}

	public BluetoothGattService getSupportedGattServices(UUID uuid) {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getService(uuid);
	}

	/** Also writes the characteristic's client configuration descriptor (0x2902). */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null || characteristic == null) {
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CONFIG);
		if (descriptor != null) {
			// Writing this descriptor is what makes the device send notifications;
			// setCharacteristicNotification alone only routes them to the local callback.
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		BluetoothGattService service = getSupportedGattServices(UUID_SERVICE);
		// Null before discovery or when the device lacks the service, which makes ReadData and
		// writeData return false.
		return service == null ? null : service.getCharacteristic(uuid);
	}

	/** Reads 1524; the answer comes back as ACTION_DATA_AVAILABLE. */
	public boolean ReadData() {
		BluetoothGattCharacteristic characteristic = getCharacteristic(UUID_READ);
		// getCharacteristic returns null when mBluetoothGatt is null, so readCharacteristic is
		// reached only with a connection.
		return characteristic != null && mBluetoothGatt.readCharacteristic(characteristic);
	}

	/** Writes data to 1525; true when the write started. */
	public boolean writeData(int writeType, byte[] data) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(UUID_WRITE);
		if (characteristic == null) {
			return false;
		}
		// writeType is one of BluetoothGattCharacteristic's WRITE_TYPE_* values, chosen by the
		// caller.
		characteristic.setWriteType(writeType);
		characteristic.setValue(data);
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public boolean writeData(int writeType, byte[] data, String flag) {
		// The flag is set before the write starts, so it is already in place when the answer's
		// broadcast arrives.
		DATA_FLAG = flag;
		return writeData(writeType, data);
	}
}
