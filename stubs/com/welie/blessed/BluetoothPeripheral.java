// Stand-in for the BLE central library (com.welie.blessed), which no registry here serves: a small working
// replacement over android.bluetooth LE with only the members this project calls.
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A remote BLE device. GATT operations are queued and run one at a time on the handler, each
 * started when the one before has reported back.
 */
public class BluetoothPeripheral
{
	private static final UUID CLIENT_CONFIGURATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Context context;
	private final BluetoothDevice device;
	private final BluetoothCentralManagerCallback centralCallback;
	private final Handler handler;
	private BluetoothPeripheralCallback callback = new BluetoothPeripheralCallback() {};
	private volatile BluetoothGatt gatt = null;
	private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

	// Used on the handler thread only
	private boolean connected = false;
	private final Queue<Runnable> commands = new ArrayDeque<>();
	private boolean busy = false;
	private byte[] writeValue;
	private boolean notifyEnabling;

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
		{
			handler.post(() -> {
				if (newState == BluetoothProfile.STATE_CONNECTED)
				{
					connected = true;
					// This stub reports the connection as soon as the link is up, before service
					// discovery; the library calls onConnectedPeripheral only after service
					// discovery has succeeded.
					centralCallback.onConnectedPeripheral(BluetoothPeripheral.this);
					g.discoverServices();
				}
				else if (newState == BluetoothProfile.STATE_DISCONNECTED)
				{
					g.close();
					gatt = null;
					commands.clear();
					busy = false;
					notifying.clear();
					if (connected)
					{
						connected = false;
						centralCallback.onDisconnectedPeripheral(BluetoothPeripheral.this, HciStatus.fromValue(status));
					}
					else
					{
						centralCallback.onConnectionFailed(BluetoothPeripheral.this, HciStatus.fromValue(status));
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status)
		{
			handler.post(() -> {
				if (status == BluetoothGatt.GATT_SUCCESS)
					callback.onServicesDiscovered(BluetoothPeripheral.this);
				else
					g.disconnect();
			});
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status)
		{
			handler.post(() -> {
				callback.onMtuChanged(BluetoothPeripheral.this, mtu, GattStatus.fromValue(status));
				completeCommand();
			});
		}

		@Override
		public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status)
		{
			handler.post(() -> callback.onPhyUpdate(BluetoothPeripheral.this, PhyType.fromValue(txPhy), PhyType.fromValue(rxPhy), GattStatus.fromValue(status)));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
		{
			handler.post(() -> {
				BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					if (notifyEnabling)
						notifying.add(characteristic.getUuid());
					else
						notifying.remove(characteristic.getUuid());
				}
				callback.onNotificationStateUpdate(BluetoothPeripheral.this, characteristic, GattStatus.fromValue(status));
				completeCommand();
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
		{
			handler.post(() -> {
				callback.onCharacteristicWrite(BluetoothPeripheral.this, writeValue, characteristic, GattStatus.fromValue(status));
				completeCommand();
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value)
		{
			byte[] copy = value.clone();
			handler.post(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, copy, characteristic, GattStatus.SUCCESS));
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic)
		{
			onCharacteristicChanged(g, characteristic, characteristic.getValue());
		}
	};

	BluetoothPeripheral(Context context, BluetoothDevice device, BluetoothCentralManagerCallback centralCallback, Handler handler)
	{
		this.context = context;
		this.device = device;
		this.centralCallback = centralCallback;
		this.handler = handler;
	}

	void connect(BluetoothPeripheralCallback peripheralCallback)
	{
		callback = peripheralCallback;
		handler.post(() -> {
			if (gatt == null)
			{
				gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
			}
		});
	}

	void bondStateChanged(int state, int previousState)
	{
		handler.post(() -> {
			if (state == BluetoothDevice.BOND_BONDING)
				callback.onBondingStarted(this);
			else if (state == BluetoothDevice.BOND_BONDED)
				callback.onBondingSucceeded(this);
			else if (previousState == BluetoothDevice.BOND_BONDING)
				callback.onBondingFailed(this);
			else if (previousState == BluetoothDevice.BOND_BONDED)
				callback.onBondLost(this);
		});
	}

	public String getAddress()
	{
		return device.getAddress();
	}

	public String getName()
	{
		return device.getName();
	}

	public BondState getBondState()
	{
		return BondState.fromValue(device.getBondState());
	}

	public boolean createBond()
	{
		return device.createBond();
	}

	public void cancelConnection()
	{
		handler.post(() -> {
			if (gatt != null)
			{
				gatt.disconnect();
			}
		});
	}

	/**
	 * Always returns true and accepts any value here; the library throws for an MTU outside 23 to
	 * 517 and returns false when the peripheral is not connected.
	 */
	public boolean requestMtu(int mtu)
	{
		enqueue(() -> {
			if (!gatt.requestMtu(mtu))
				completeCommand();
		});
		return true;
	}

	public boolean requestConnectionPriority(ConnectionPriority priority)
	{
		enqueue(() -> {
			gatt.requestConnectionPriority(priority.value);
			completeCommand();
		});
		return true;
	}

	@SuppressWarnings("deprecation")
	public boolean setNotify(UUID serviceUUID, UUID characteristicUUID, boolean enable)
	{
		enqueue(() -> {
			BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
			BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIGURATION_DESCRIPTOR);
			// This stub always writes the notification value; the library writes the indication
			// value for a characteristic that supports indications but not notifications.
			byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
			notifyEnabling = enable;
			boolean started;
			if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, enable))
				started = false;
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				started = gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS;
			else
				started = descriptor.setValue(value) && gatt.writeDescriptor(descriptor);
			if (!started)
			{
				if (characteristic != null)
					callback.onNotificationStateUpdate(this, characteristic, GattStatus.FAILURE);
				completeCommand();
			}
		});
		// Always true here, even with no connection; the library returns false when the peripheral
		// is not connected.
		return true;
	}

	public boolean isNotifying(BluetoothGattCharacteristic characteristic)
	{
		return notifying.contains(characteristic.getUuid());
	}

	public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID)
	{
		BluetoothGatt current = gatt;
		BluetoothGattService service = current == null ? null : current.getService(serviceUUID);
		return service == null ? null : service.getCharacteristic(characteristicUUID);
	}

	/**
	 * Queue a write of value to the characteristic; onCharacteristicWrite reports its outcome.
	 * @return false when not connected or the characteristic is null
	 */
	@SuppressWarnings("deprecation")
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, WriteType writeType)
	{
		if (gatt == null || characteristic == null)
		{
			return false;
		}
		byte[] copy = value.clone();
		enqueue(() -> {
			writeValue = copy;
			boolean started;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				started = gatt.writeCharacteristic(characteristic, copy, writeType.value) == BluetoothGatt.GATT_SUCCESS;
			}
			else
			{
				characteristic.setWriteType(writeType.value);
				started = characteristic.setValue(copy) && gatt.writeCharacteristic(characteristic);
			}
			if (!started)
			{
				callback.onCharacteristicWrite(this, copy, characteristic, GattStatus.FAILURE);
				completeCommand();
			}
		});
		return true;
	}

	private void enqueue(Runnable command)
	{
		handler.post(() -> {
			commands.add(command);
			nextCommand();
		});
	}

	private void nextCommand()
	{
		if (!busy && gatt != null && !commands.isEmpty())
		{
			busy = true;
			commands.poll().run();
		}
	}

	private void completeCommand()
	{
		busy = false;
		nextCommand();
	}
}
