/*
 * Presents a Bluetooth LE GATT link to one device as a pair of byte streams. connect() creates the
 * GATT client and waits for the connected callback, then _open() discovers services, finds the
 * fixed service and characteristic, enables notifications on it and builds two pipes.
 * Notifications arriving in the callback go into one pipe, which callers read through
 * getInputStream(). Bytes that callers write to getOutputStream() are drained by a daemon thread,
 * which sends them in chunks of up to 241 bytes and waits for each write to be confirmed. Callback
 * threads hand results to the connecting thread through a single event slot under one lock, so the
 * flag must be cleared before each operation that is awaited.
 */
package com.miletec.cruzplus.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class BTGattConnection extends BTConnection {

    private String TAG = getClass().getSimpleName();
    /**
     * Compile-time switch; while false, the Log.d calls guarded by it are skipped.
     */
    private static final boolean trace = false;

    /**
     * connect() opens this service and characteristic; the one characteristic both takes outgoing
     * writes and delivers incoming notifications.
     */
    final static UUID BTSERVICE_CUSTOM_STREAM_UUID =  UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
    final static UUID BTCHAR_CUSTOM_ACCESS_UUID =  UUID.fromString("0000FFF3-0000-1000-8000-00805f9b34fb");

    BluetoothDevice _btDevice = null;
    BluetoothGatt _btGattClient = null;
    BluetoothGattService _btGattService = null;
    BluetoothGattCharacteristic _btGattChannel = null;
    /**
     * Holds the MTU from a successful onMtuChanged; it stays 0 until then.
     */
    int _mtu;

    private Context _ctx;
    /**
     * True from a successful _open() until close(). The flush thread loops only while it holds,
     * and connect() tears everything down if it is still false.
     */
    boolean _status_opened = false;
    /**
     * Cleared when the flush thread ends while the connection is still open, which isIOBroken()
     * reports.
     */
    boolean _ioConnected = false;

    Thread _IOflushThread = null;
    /**
     * Released by the flush thread once it has started, so _open() returns only after the pump is
     * running.
     */
    private CountDownLatch _IOflushThreadSync = null;

    /**
     * Single-slot mailbox from GATT callbacks to the waiting thread, holding the last event id and
     * its parameter under _syncObjBTEvent; a newer event overwrites one that has not been read.
     */
    private int _btEventID = 0;
    private Object _btEventParam = null;
    private Object _syncObjBTEvent = new Object();
    private static int BLE_CALLBACKEVENT_CONNECTED = 0;
    private static int BLE_CALLBACKEVENT_READYSERVICE = 1;
    private static int BLE_CALLBACKEVENT_FAILCONNECT = 2;
    private static int BLE_CALLBACKEVENT_DESCRIPTORWRITTEN = 3;
    private boolean _btEventNotified = false;
    /**
     * Set by onCharacteristicWrite under the channel's monitor and awaited by _write().
     */
    boolean _btWrittenNotified = false;
    boolean _btReadNotified = false;

    /**
     * Largest number of bytes sent in one characteristic write by the flush thread.
     */
    private static final int BTLE_ATTR_MAX_STARING_TYPE_SIZE = 241;

    public BTGattConnection(Context ctx) {
        _ctx = ctx;
        _btGattService = null;
        _btGattChannel = null;
        _btGattClient = null;
    }

    /**
     * Sleeps 200 ms and releases the latch _open() waits on. It then reads up to 241 bytes at a
     * time from the write pipe and sends each read as one characteristic write, blocking until
     * that write is acknowledged. It stops when the connection closes, when the pipe is gone, at
     * end of stream, or on any IOException, such as a write timeout from _write().
     */
    public Runnable _IOflushTask = new Runnable() {

        @Override
        public void run() {
            byte buf[] = new byte[BTLE_ATTR_MAX_STARING_TYPE_SIZE];
            try {
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                }

                _IOflushThreadSync.countDown();
                while (_status_opened) {
                    // Local copy, because close() may null the field from another thread.
                    PipedInputStream writeIn = _writeIn;
                    if (null == writeIn)
                        break;
                    // Blocks until data arrives; returns -1 once the writing end is closed and
                    // drained.
                    int readCount = writeIn.read(buf);
                    if (0 == readCount)
                        continue;
                    if (-1 == readCount)
                        break;
                    // Copies exactly readCount bytes, since setValue sends the whole array it is
                    // given.
                    byte exportPkt[] = new byte[readCount];
                    System.arraycopy(buf, 0, exportPkt, 0, readCount);
                    _write(exportPkt);
                }
            } catch (IOException ex) {
                Log.e(TAG, "[ioflushtask] no response(onCharacteristicWrite?) from BTDevice, Pipe IO Thread Ended");
                ex.printStackTrace();
            }
            // A loop that ended while still open means the pipe or a write failed; after close()
            // the flag is already false.
            if (_status_opened) {
                _ioConnected = false;
            }

            return;
        }
    };

    /**
     * Sends one chunk and blocks until onCharacteristicWrite reports success or 7000 ms pass.
     * Cancellation by interrupt and a missing channel or client both surface as IOException.
     */
    private void _write(byte[] data) throws IOException{
        BluetoothGattCharacteristic channel = _btGattChannel;
        BluetoothGatt client = _btGattClient;
        if (null == channel || null == client) {
            throw new IOException( "write canceled" );
        }
        try {
            // Cleared before the write is issued and checked under the lock before waiting, so a
            // confirmation that lands before wait() starts is not lost.
            _btWrittenNotified = false;
            channel.setValue(data);
            client.writeCharacteristic(channel);

            synchronized (channel) {
                if (false == _btWrittenNotified) {
                    channel.wait(7000);
                }
                // A failed write status never sets the flag, so it also ends here as a timeout.
                if (false == _btWrittenNotified) {
                    throw new IOException( "write timeout occured" );
                }
            }
        } catch(InterruptedException e) {
            throw new IOException( "write canceled" );
        }
    }
    /**
     * Returns the name of the device last looked up by _connect(), or null if there has been none.
     */
    public String getName(){
        if(_btDevice!=null){
            return _btDevice.getName();
        }
        return null;

    }
    /**
     * _notiOut feeds _notiExportIn, which callers read; callers write to _writeExportOut, which
     * feeds _writeIn, which the flush thread reads.
     */
    private PipedOutputStream _notiOut = null;
    private PipedInputStream _writeIn = null;
    private PipedInputStream _notiExportIn = null;
    private PipedOutputStream _writeExportOut = null;

    /**
     * Runs on Bluetooth stack threads. Connection, discovery and descriptor results go through
     * _sendBTEventMessage, while write and read confirmations and notifications are handled here
     * directly.
     */
    private BluetoothGattCallback _btcallback = new BluetoothGattCallback() {

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if(status==BluetoothGatt.GATT_SUCCESS){
                _mtu=mtu;
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // A failed descriptor write posts nothing, so _open() fails on its 6000 ms wait.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                _sendBTEventMessage(BLE_CALLBACKEVENT_DESCRIPTORWRITTEN, descriptor);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
            if (newState == 2) { // BluetoothProfile.STATE_CONNECTED
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    if (trace) Log.d(TAG, "Requesting priority change.");
                    // On API 21 and later, asks for the high-priority connection parameters as
                    // soon as the link is up.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                _sendBTEventMessage(BLE_CALLBACKEVENT_CONNECTED, gatt);
            }
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // A failed discovery posts nothing, so _open() ends with a discovery timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();
                _sendBTEventMessage(BLE_CALLBACKEVENT_READYSERVICE, services);
            }

            super.onServicesDiscovered(gatt, status);
        }

        // writeCharacteristic 완료 이벤트
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The channel is null after close(), so a late confirmation is ignored.
            BluetoothGattCharacteristic channel = _btGattChannel;
            if (status == BluetoothGatt.GATT_SUCCESS && null != channel) {
                synchronized(channel){
                    _btWrittenNotified = true;
                    channel.notify();

                }
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        // Characteristic notification 수신 이벤트
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Notifications are dropped while the pipes do not exist, that is, before _open()
            // finishes or after close().
            if (_notiOut == null) {
                return;
            }
            try {
                // Blocks this callback thread while the 8 KB pipe buffer is full, until the reader
                // drains it; errors are only printed.
                _notiOut.write(value);
                _notiOut.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //readCharacteristic 완료 이벤트
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = characteristic.getValue();
                // Logs the value as hex through toHexString.
                Log.e(TAG, String.format("%s -> return read value = [%s]",characteristic.getUuid(),BTGattConnection.toHexString(value, true)));
                synchronized(_btGattChannel){
                    _btReadNotified = true;
                    _btGattChannel.notify();

                }
            }
        }
    };

    private void _clearBTEventNotifiedFlag() {
        _btEventNotified = false;
        return;
    }

    /**
     * Posts an event to the slot and wakes one waiter. An event posted before anyone waits stays
     * flagged and is returned at once by _waitBTEventMessage.
     */
    private void _sendBTEventMessage(int evt, Object param) {
        synchronized(_syncObjBTEvent) {
            _btEventID = evt;
            _btEventParam = param;
            _btEventNotified = true;
            _syncObjBTEvent.notify();
        }
    }

    // connect 는 현재 Thread 에서 실행됨
    public void connect(String address) throws IOException {
        _connect(address);
        try {
            // Fixed 600 ms pause between the link coming up and service discovery.
            Thread.sleep(600);
        } catch (Exception ex) {
        }
        try {
            _open(BTSERVICE_CUSTOM_STREAM_UUID, BTCHAR_CUSTOM_ACCESS_UUID);
        } finally {
            // Any failure in _open() leaves _status_opened false, so the pipes and the GATT client
            // are released before the exception propagates.
            if ( ! _status_opened ) {
                close();
                disconnect();
            }
        }
        return;

    }

    /**
     * Looks up the device, starts a GATT connection without auto-connect and waits up to 6000 ms
     * for the connected event. On any failure the client is closed, the address is cleared and the
     * exception is rethrown; the address is recorded only on success.
     */
    private void _connect(String address) throws IOException {
        // Clears any stale event first, so only a callback from this attempt can end the wait.
        _clearBTEventNotifiedFlag();
        BluetoothAdapter BAdapter = BluetoothAdapter.getDefaultAdapter();
        if (BAdapter.isDiscovering()) {
            try {
                if (trace) Log.d(TAG, "##### BTAdapter.cancelDiscovery ()");
                BAdapter.cancelDiscovery();
            } catch (Exception ex) {
            }
        }
        try {
            _btDevice = BAdapter.getRemoteDevice(address);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new IOException("invalid device address");
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // From API 23 the connection is forced onto the LE transport.
            _btGattClient = _btDevice.connectGatt(_ctx, false, _btcallback, BluetoothDevice.TRANSPORT_LE);
        }else{
            _btGattClient = _btDevice.connectGatt(_ctx, false, _btcallback);
        }
        try {
            try {
                // 7000 - 1000 gives a 6000 ms wait; null means nothing arrived in that time.
                Pair<Integer, Object> rslt = _waitBTEventMessage(7000 - 1000);
                if (null == rslt) {
                    throw new IOException("connection timeout");
                }
                if (rslt.first == BLE_CALLBACKEVENT_FAILCONNECT) {
                    throw new IOException(String.format("interanl error (%d), connecting failed ", rslt.second));
                } else if (rslt.first != BLE_CALLBACKEVENT_CONNECTED) {
                    throw new IOException("bad connect status");
                }
            } catch (InterruptedException ex) {
                throw new IOException("connection canceled");
            } catch (IOException ex) {
                throw ex;
            }
        } catch (Throwable t) {
            _bt_address = null;
            if (_btGattClient != null) {
                try {
                    _btGattClient.close();
                } catch (Exception e) {

                }
            }
            _btGattClient = null;
            throw t;
        }

        _bt_address = address;
    }


    /**
     * Drops the service and channel and closes all four pipe ends. Each field is read and nulled
     * before its stream is closed, so other threads see null rather than a closed stream. Clearing
     * _status_opened and closing the pipes ends the flush thread, but the GATT client stays open.
     */
    private void close() {
        _btGattService = null;
        _btGattChannel = null;
        _status_opened = false;
        _ioConnected = false;

        PipedOutputStream oldNotiOut = _notiOut;
        _notiOut = null;
        if (null != oldNotiOut) {
            try {
                oldNotiOut.close();
            } catch (Exception ex) {
            }
        }

        PipedInputStream oldNotiExportIn = _notiExportIn;
        _notiExportIn = null;
        if (null != oldNotiExportIn) {
            try {
                oldNotiExportIn.close();
            } catch (Exception ex) {
            }
        }

        PipedInputStream oldWriteIn = _writeIn;
        _writeIn = null;
        if (null != oldWriteIn) {
            try {
                oldWriteIn.close();
            } catch (Exception ex) {
            }
        }

        PipedOutputStream oldWrittenExport = _writeExportOut;
        _writeExportOut = null;
        if (null != oldWrittenExport) {
            try {
                oldWrittenExport.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Closes the pipes if they are open, then closes the GATT client and moves the current address
     * into _bt_lastConnectedAddress; it does nothing when no client exists.
     */
    public void disconnect() {
        if (null != _btGattClient) {
            if (_status_opened) {
                close();
            }
            try {
                _btGattClient.close();
                if (trace) Log.d(TAG, "##### _BTGatt.close()");
            } finally {
                _btGattClient = null;
            }
            _bt_lastConnectedAddress = _bt_address;
            _bt_address = null;
        }
    }

    /**
     * Reports whether the streams are open, not merely whether the radio link is up.
     */
    public boolean isConnected() {
        return _status_opened;
    }

    public boolean isIOBroken() {
        return !_ioConnected;
    }

    /**
     * Null before _open() succeeds and after close().
     */
    public InputStream getInputStream() throws IOException {
        return _notiExportIn;
    }

    public OutputStream getOutputStream() throws IOException {
        return _writeExportOut;
    }

    /**
     * Returns the flagged event at once if there is one; otherwise it waits up to timeout ms and
     * returns the event if one arrived, or null. The flag is not cleared here, so callers clear it
     * before starting the next awaited operation.
     */
    private Pair<Integer, Object> _waitBTEventMessage(int timeout) throws InterruptedException {
        synchronized(_syncObjBTEvent) {
            if (true == _btEventNotified) {
                return new Pair(_btEventID, _btEventParam);
            }

            _syncObjBTEvent.wait(timeout);
            int e = _btEventID;
            Object extra = _btEventParam;
            if (true == _btEventNotified) {
                return new Pair(e, extra);
            }
        }
        return null;
    }

    /**
     * Hex-encodes each byte as two lowercase digits; with addFirstSpace only the first byte is
     * prefixed by a space, so {0x0a, (byte) 0xff} gives " 0aff".
     */
    private static String toHexString(byte[] data, boolean addFirstSpace) {
        StringBuilder sb = new StringBuilder(data.length * 3);
        if (true == addFirstSpace) {
            for (byte b : data) {
                sb.append(0 == sb.length() ? String.format(" %02x", b) : String.format("%02x", b));
            }
        } else {
            for (byte b : data) {
                sb.append(String.format("%02x", b));
            }
        }
        return sb.toString();
    }

    /**
     * Returns at once if already open. Otherwise it discovers services, resolves the service and
     * characteristic, and enables notifications, waiting for the descriptor write to be confirmed.
     * It then connects the pipes, requests a larger MTU and starts the flush thread. Each wait
     * lasts 6000 ms, and every failure throws IOException, after which the finally block clears
     * the service and channel.
     */
    public void _open(UUID btServiceId, UUID btCharId) throws IOException {

        if (_status_opened) {
            return;
        }

        _clearBTEventNotifiedFlag();
        if (false == _btGattClient.discoverServices()) {
            throw new IOException("can't start discovering service");
        }

        try {
            // Any posted event ends this wait, and its type is not checked; the service and
            // characteristic are then looked up by UUID on the client.
            Pair<Integer, Object> rslt = _waitBTEventMessage(7000 - 1000);
            if (null == rslt) {
                Log.e(TAG, "[_open] no response on discovering service");
                throw new IOException("discovering service timeout");
            }

            List<BluetoothGattService> slist = (List<BluetoothGattService>) rslt.second;
            _btGattService = _btGattClient.getService(btServiceId);
            if (_btGattService == null) {
                throw new IOException("can't find service " + btServiceId);
            }
            _btGattChannel = _btGattService.getCharacteristic(btCharId);
            if (_btGattChannel == null) {
                throw new IOException("can't find channel(characteristic) " + btCharId);
            }
            int charProt_read = _btGattChannel.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ;
            int charProt_write = _btGattChannel.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE;
            int charProt_notiify = _btGattChannel.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY;

            BluetoothGattDescriptor desc = _btGattChannel.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // Without this descriptor, notifications cannot be enabled, so the channel is
            // rejected.
            if (desc == null) {
                throw new IOException(String.format(" characteristic %s , not support SPP on %s ", _btGattChannel.getUuid(), btCharId));
            }

            // Enables local delivery of notifications; the descriptor write then asks the device
            // to send them. The flag is cleared first, so the check below sees this write's
            // confirmation.
            _btGattClient.setCharacteristicNotification(_btGattChannel, true);
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            _clearBTEventNotifiedFlag();
            _btGattClient.writeDescriptor(desc);
            Pair<Integer, Object> descRslt = _waitBTEventMessage(7000 - 1000);
            if (null == descRslt || descRslt.first != BLE_CALLBACKEVENT_DESCRIPTORWRITTEN) {
                throw new IOException("enabling notification failed");
            }

            _notiOut = new PipedOutputStream();
            _writeIn = new PipedInputStream();

            // The incoming pipe gets an 8 KB buffer; the outgoing pipe keeps the default 1024
            // bytes.
            _notiExportIn = new PipedInputStream( 8 * 1024 );
            _notiExportIn.connect(_notiOut);
            _writeExportOut = new PipedOutputStream();
            _writeIn.connect(_writeExportOut);

            // 이 요청 이후에 MTU 사이즈가 세팅된다.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The new MTU arrives later in onMtuChanged and is not awaited.
                _btGattClient.requestMtu(247);

            }
            // Set before the thread starts, because the flush loop runs only while _status_opened
            // is true.
            _ioConnected = true;
            _status_opened = true;

            _IOflushThreadSync = new CountDownLatch(1);
            _IOflushThread = new Thread(_IOflushTask);
            _IOflushThread.setPriority( Thread.NORM_PRIORITY );
            _IOflushThread.setDaemon( true );
            _IOflushThread.start();
            try {
                // Returns about 200 ms later, after the thread's initial sleep.
                _IOflushThreadSync.await();
            } catch (InterruptedException ex) {
                _ioConnected = false;
                _status_opened = false;
                throw new IOException("can't get Output Stream");
            }

            return;

        } catch (InterruptedException ex) {
            _ioConnected = false;
            _status_opened = false;
            throw new IOException("connection canceled");
        }

        finally {

            // On any failure, the resolved service and channel are cleared so they are not reused.
            if ( ! _status_opened ) {
                _btGattService = null;
                _btGattChannel = null;
            }

        }
    }
}
