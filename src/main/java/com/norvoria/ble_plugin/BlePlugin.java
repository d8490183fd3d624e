/*
 * Turns Flutter method-channel calls into Android BLE advertisements that carry command bytes as
 * lists of 16-bit service UUIDs. onMethodCall answers simple queries and store launches directly.
 * For each device command it builds a payload, either from a ToolV3-encoded byte array or from
 * UUID strings sent by Dart, stores it in shared fields and hands it to startAdv. One background
 * SendThread then runs 22 rounds 200 ms apart. Each round restarts a chain of three advertisements
 * driven by the three callback classes, and the thread waits on a lock between bursts. The
 * FlutterPlugin and ActivityAware methods wire up the channel and track the current activity.
 */
package com.norvoria.ble_plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelUuid;
import android.util.Log;

import com.ixralin.encodelib.ToolV3;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One instance serves one engine. Its fields are read and written by the thread running
 * onMethodCall, by SendThread and by the advertiser callbacks, and the lock object is used just to
 * park and wake SendThread.
 */
public class BlePlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {

    private static final String CHANNEL = "ble_plugin";

    /**
     * The three callbacks form a chain: the first, whether its advertisement starts or fails,
     * starts the second, and the second starts the third. Every round and every stop calls
     * stopAdvertising on all three.
     */
    private BleAdvertiseCallback advertiseCallback;
    private BleAdvertiseCallback2 advertiseCallback2;
    private BleAdvertiseCallback3 advertiseCallback3;

    private static final String BLE_OPEN_ERROR_CODE = "81";
    private static final String TAG = "BlePlugin";

    /**
     * Request code given to the enable-Bluetooth dialog so its result can be told apart from other
     * activity results.
     */
    private static final int BLE_REQUEST_CODE = 80;
    private static final int REQUEST_COARSE_LOCATION_PERMISSIONS = 60;

    /**
     * Null when the device has no Bluetooth adapter; onMethodCall then rejects every method except
     * isAvailable.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created in initBleController only while Bluetooth is enabled, so it stays null if Bluetooth
     * was off at attach time until a command calls initConfig again.
     */
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    /**
     * Rebuilt by each command with the caller's duration and shared by all three stages of the
     * chain.
     */
    private AdvertiseSettings advertiseSettings;
    /**
     * Payload for the third stage, taken from the first list in the "data" argument; ToolV3
     * commands without "data" leave its last value in place, and the final rounds of a burst
     * replace it with the placeholder.
     */
    private AdvertiseData advertiseData3;
    /**
     * Placeholder payload built once from two fixed UUID strings and sent in the last two rounds
     * of every burst.
     */
    private AdvertiseData advertiseDataTemp;

    private Activity activity;

    /**
     * Round counter for SendThread: values below 22 mean a burst is running, 22 means idle.
     * Starting at 22 keeps the thread waiting until the first command resets it to 0.
     */
    private int sendCount=22;
    private MethodChannel methodChannel;
    /**
     * Started on first use and recreated only if the previous thread has died.
     */
    private SendThread sendThread;
    private final Object lock=new Object();
    /**
     * Round n advertises slot n % 2, so rounds 0, 2, 4… send the first payload and rounds 1, 3, 5…
     * send the second.
     */
    private AdvertiseData[] advertiseData=new AdvertiseData[2];
    /**
     * Entry point for the older plugin registration API; it passes the registrar's activity so
     * activity is set before any call arrives.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        BlePlugin plugin = new BlePlugin();
        plugin.onAttachedToEngine(registrar.messenger(),registrar.activity());
    }


    /**
     * Dispatches every channel call by name. Each device command replies once through initConfig
     * with the adapter's enabled state before advertising begins, so the reply never reports
     * whether the advertisement itself succeeded.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Guards all branches below that dereference bluetoothAdapter; isAvailable is let through
        // so Dart can learn that Bluetooth is missing.
        if (bluetoothAdapter == null && !call.method.equals("isAvailable")) {
            result.error("bluetooth_unavailable", "the device does not have bluetooth", null);
            return;
        }
        switch (call.method) {
            case "isAvailable":
                result.success(bluetoothAdapter != null);
                break;
            case "isOn":
                result.success(bluetoothAdapter.isEnabled());
                break;
            case "open":
                // Opens the system dialog that asks the user to turn Bluetooth on; the reply is
                // sent at once and does not wait for the user's choice.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (activity != null) {
                    activity.startActivityForResult(enableBtIntent, BLE_REQUEST_CODE);
                }
                Log.i(TAG, "onMethodCall: startActivityForResult下一行");
                result.success(null);
                break;

            case "startAdvertising":
                // Replies to Dart and, if needed, creates the advertiser before the payload is
                // built.
                initConfig(result);
                // The Dart side must send an int "duration"; unboxing a missing value throws
                // NullPointerException. AdvertiseSettings takes the timeout in milliseconds and
                // rejects values above 180000.
                int duration1 = call.argument("duration");
                advertiseSettings=new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTimeout(duration1).setConnectable(true).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build();
                // Requires "data" as a list of two UUID-string lists; the first list becomes the
                // third-stage payload and the second is returned here.
                AdvertiseData buildData=getAdvertiseData1(call);
                // The same payload fills both slots, so every round advertises identical data in
                // the first two stages.
                startAdv(buildData,buildData);
                break;
            case "stopAdvertising":
                // Stops all three stages, but SendThread keeps running its current burst and will
                // restart advertising on its next round.
                if (bluetoothLeAdvertiser != null) {
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback3);
                }
                result.success(true);
                break;
            case "launch":
                // Falls back to this app's own package name when Dart sends no id.
                String id = call.argument("android_id");
                if (id == null && activity != null) {
                    id = activity.getPackageName();
                }

                if (activity != null) {
                    // Opens the store's web details page for the id; with no activity nothing
                    // opens, yet the call still succeeds.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                }
                result.success(null);
                break;
            case "xiaomi":
                if (activity != null) {
                    String packageName = activity.getPackageName();
                    // Pins the intent to one vendor's market app; NEW_TASK is added because the
                    // intent leaves this app's task.
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));//id为包名
                    it.setPackage("com.xiaomi.market");
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(it);
                }
                result.success(null);
                break;

            case "huawei":
                if (activity != null) {
                    String packageName = activity.getPackageName();
                    // Uses a vendor-specific action and extra to open the details page for this
                    // package in that vendor's market app.
                    Intent intent = new Intent("com.huawei.appmarket.intent.action.AppDetail");
                    intent.setPackage("com.huawei.appmarket");
                    intent.putExtra("APP_PACKAGENAME", packageName);
                    activity.startActivity(intent);
                }
                result.success(null);
                break;
            // Every ToolV3 command case follows the same steps: reply through initConfig, read
            // var1 as the device id plus the other arguments, let ToolV3 encode a byte array, keep
            // bytes 5 to 30, and advertise them.
            case "blevbGenericOnOff"://通用开关
                initConfig(result);
                // Cast through Number because the standard message codec delivers a Dart int as
                // Integer when it fits in 32 bits and as Long otherwise.
                long deviceID12 = ((Number) call.argument("var1")).longValue();
                int deviceType12 = call.argument("type");
                int msgID12 = call.argument("var2");
                boolean onOff12 = call.argument("flag");
                byte[] bytes12 = ToolV3.blevbGenericOnOff(deviceType12, deviceID12, msgID12, onOff12);
                // copyOfRange(5, 31) keeps exactly 26 bytes, which bytes2List needs because it
                // fills a fixed 26-slot array. If the encoded array is shorter than 31 bytes,
                // copyOfRange pads the tail with zeros.
                AdvertiseData advertiseData25= getAdvertiseData2(Arrays.copyOfRange(bytes12, 5, 31));
                // The first slot takes the caller's own UUID lists when "data" is present,
                // otherwise the encoded payload. The second slot always takes the encoded payload,
                // so the two alternate across rounds.
                startAdv(buildAdvertiseData1(call,advertiseData25),advertiseData25);
                break;
            case "blevbWarmOnOff"://暖风开关
                initConfig(result);
                long deviceID13 = ((Number) call.argument("var1")).longValue();
                int msgID13 = call.argument("var2");
                int deviceType13 = call.argument("type");
                int feeling13 = call.argument("var3");
                boolean onOff13 = call.argument("flag");
                byte[] bytes13 = ToolV3.blevbWarmOnOff(deviceType13, deviceID13,msgID13,feeling13,onOff13);
                AdvertiseData advertiseData26= getAdvertiseData2(Arrays.copyOfRange(bytes13, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseData26),advertiseData26);
                break;
            case "blevbDimmingNight"://夜光灯
                initConfig(result);
                long deviceID59 = ((Number) call.argument("var1")).longValue();
                int msgID59 = call.argument("var2");
                int deviceType59 = call.argument("type");
                byte[] bytes59 = ToolV3.blevbDimmingNight(deviceType59, deviceID59,msgID59);
                AdvertiseData advertiseData27= getAdvertiseData2(Arrays.copyOfRange(bytes59, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseData27),advertiseData27);
                break;
            case "blevbFanSpeed"://风扇风速
                initConfig(result);
                long deviceID61 = ((Number) call.argument("var1")).longValue();
                int  msgId61=call.argument("var2");
                int  opcode61=call.argument("var3");
                int  speed61=call.argument("var4");
                int deviceType61 = call.argument("type");
                // Masking with 0xFFFF and then casting keeps only the low 16 bits: 70000 becomes
                // 4464, and 40000 becomes the short -25536.
                byte[] bytes61 = ToolV3.blevbFanSpeed(deviceType61,deviceID61,msgId61,(short) (opcode61&0xFFFF),(short) (speed61&0xFFFF) );
                AdvertiseData advertiseData28= getAdvertiseData2(Arrays.copyOfRange(bytes61, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseData28),advertiseData28);
                break;
            case "blevbWindDircOnOff"://风向
                initConfig(result);
                long deviceID62 = ((Number) call.argument("var1")).longValue();
                int  msgId62=call.argument("var2");
                boolean onOff62=call.argument("flag");
                int deviceType62 = call.argument("type");
                byte[] bytes62=ToolV3.blevbWindDircOnOff(deviceType62,deviceID62,msgId62,onOff62);
                AdvertiseData advertiseData29= getAdvertiseData2(Arrays.copyOfRange(bytes62, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseData29),advertiseData29);
                break;
            case "blevbLampOnOff"://灯光
                initConfig(result);
                long deviceID63 = ((Number) call.argument("var1")).longValue();
                int  msgId63=call.argument("var2");
                boolean onOff63=call.argument("flag");
                int deviceType63 = call.argument("type");
                byte[] bytes63=ToolV3.blevbLampOnOff(deviceType63,deviceID63,msgId63,onOff63);
                AdvertiseData advertiseData30= getAdvertiseData2(Arrays.copyOfRange(bytes63, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseData30),advertiseData30);
                break;
            case "blevbAidOnOff"://氛围灯
                initConfig(result);
                long deviceID64 = ((Number) call.argument("var1")).longValue();
                int  msgId64=call.argument("var2");
                boolean onOff64=call.argument("flag");
                int deviceType64 = call.argument("type");
                byte[] bytes64=ToolV3.blevbAidOnOff(deviceType64,deviceID64,msgId64,onOff64);
                AdvertiseData advertiseData31= getAdvertiseData2(Arrays.copyOfRange(bytes64, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseData31),advertiseData31);
                break;
            case "blevbSwingOnOff"://摇头开关
                initConfig(result);
                long deviceID65 = ((Number) call.argument("var1")).longValue();
                int  msgId65=call.argument("var2");
                boolean onOff65=call.argument("flag");
                int deviceType65 = call.argument("type");
                byte[] bytes65=ToolV3.blevbSwingOnOff(deviceType65,deviceID65,msgId65,onOff65);
                AdvertiseData advertiseData32= getAdvertiseData2(Arrays.copyOfRange(bytes65, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseData32),advertiseData32);
                break;
            case "blevbRgbAuto"://rgb自动模式
                initConfig(result);
                long deviceID15 = ((Number) call.argument("var1")).longValue();
                int deviceType15 = call.argument("type");
                int msgID15 = call.argument("var2");
                boolean onOff15 = call.argument("flag");
                byte[] bytes15 = ToolV3.blevbRgbAuto(deviceType15, deviceID15, msgID15, onOff15);
                AdvertiseData advertiseData33= getAdvertiseData2(Arrays.copyOfRange(bytes15, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseData33),advertiseData33);
                break;
            case "blevbSceneReset"://情景复位
                initConfig(result);
                long deviceID34 = ((Number) call.argument("var1")).longValue();
                int  msgId34=call.argument("var2");
                int  index34=call.argument("var3");
                int deviceType34 = call.argument("type");
                byte[] bytes34=ToolV3.blevbSceneReset(deviceType34,deviceID34,msgId34,index34);
                AdvertiseData advertiseData34= getAdvertiseData2(Arrays.copyOfRange(bytes34, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseData34),advertiseData34);
                break;

            case "blevbVentilation":
                initConfig(result);
                long deviceID4 = ((Number) call.argument("var1")).longValue();
                int  deviceType4=call.argument("type");
                int  msgId4=call.argument("var2");
                int  ventilation4=call.argument("var3");
                byte[] bytes4 = ToolV3.blevbVentilation(deviceType4,deviceID4,msgId4,(short) (ventilation4&0xFFFF));
                AdvertiseData advertiseData35= getAdvertiseData2(Arrays.copyOfRange(bytes4,5,31));
                startAdv(buildAdvertiseData1(call,advertiseData35),advertiseData35);
                break;

            case "blevbSceneOn":
                //场景开启
                initConfig(result);
                long deviceID1 = ((Number) call.argument("var1")).longValue();
                int deviceType1 = call.argument("type");
                int msgID1 = call.argument("var2");
                byte[] bytes = ToolV3.blevbSceneOn(deviceType1, deviceID1, msgID1);
                AdvertiseData advertiseData5= getAdvertiseData2(Arrays.copyOfRange(bytes, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseData5),advertiseData5);
                break;
            case "blevbSceneSet":
                //设置场景
                initConfig(result);
                long deviceID14 = ((Number) call.argument("var1")).longValue();
                int deviceType14 = call.argument("type");
                int  msgID14=call.argument("var2");
                int index14 = call.argument("var3");
                byte[] bytes14 = ToolV3.blevbSceneSet(deviceType14, deviceID14, msgID14,index14);
                AdvertiseData advertiseData6= getAdvertiseData2(Arrays.copyOfRange(bytes14, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseData6),advertiseData6);
                break;

            case "blevbTimingClose"://定时关闭
                initConfig(result);
                long deviceIDoff = ((Number) call.argument("var1")).longValue();
                int  msgIDoff=call.argument("var2");
                int timeoff = call.argument("var3");
                int  deviceTypeoff=call.argument("type");
                byte[] bytesoff = ToolV3.blevbTimingClose(deviceTypeoff,deviceIDoff,msgIDoff,timeoff);
                AdvertiseData advertiseDataoff= getAdvertiseData2(Arrays.copyOfRange(bytesoff, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseDataoff),advertiseDataoff); break;

            case "blevbDimming":
                initConfig(result);
                long deviceID10 = ((Number) call.argument("var1")).longValue();
                int   msgID10=call.argument("var2");
                int light10=call.argument("var3");
                int second10 = call.argument("var4");
                int deviceType10 = call.argument("type");
                byte[] bytes10 = ToolV3.blevbDimming(deviceType10, deviceID10, msgID10,light10,second10);
                AdvertiseData advertiseData11= getAdvertiseData2(Arrays.copyOfRange(bytes10, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseData11),advertiseData11);
                break;
            case "blevbSceneSwitch":            //情景快开
                initConfig(result);
                long deviceID9 = ((Number) call.argument("var1")).longValue();
                int deviceType9 = call.argument("type");
                int msgID9 = call.argument("var2");
                int index9 = call.argument("var3");
                byte[] bytes9 = ToolV3.blevbSceneSwitch(deviceType9, deviceID9, msgID9,index9);
                AdvertiseData advertiseData10= getAdvertiseData2(Arrays.copyOfRange(bytes9, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseData10),advertiseData10);
                break;
            case "blevbTemperature":           //温度调节
                initConfig(result);
                long deviceIDt7 = ((Number) call.argument("var1")).longValue();
                int  msgIDt7=call.argument("var2");
                int temperature = call.argument("var3");
                int offset = call.argument("var4");
                int  deviceTypet7=call.argument("type");
                // Temperature and offset are cut to 16 bits the same way, so a negative offset
                // such as -2 arrives as the short -2.
                byte[] bytest7 = ToolV3.blevbTemperature(deviceTypet7, deviceIDt7,msgIDt7,(short) (temperature&0xFFFF),(short) (offset&0xFFFF));
                AdvertiseData advertiseDatat7= getAdvertiseData2(Arrays.copyOfRange(bytest7, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseDatat7),advertiseDatat7);
                break;

            case "blevbBinding"://绑定
                initConfig(result);
                long deviceIDbind = ((Number) call.argument("var1")).longValue();
                int  msgIDbind=call.argument("var2");
                boolean flagBind=call.argument("flag");
                int  deviceTypebind=call.argument("type");
                byte[] bytesb = ToolV3.blevbBinding(deviceTypebind,deviceIDbind,msgIDbind,flagBind);
                AdvertiseData advertiseDatab= getAdvertiseData2(Arrays.copyOfRange(bytesb, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseDatab),advertiseDatab);break;
            case "blevbFanMode":
                initConfig(result);
                long deviceIDv1 =( (Number) call.argument("var1")).longValue();
                int msgIDv1=call.argument("var2");
                int   fanModev1=call.argument("var3");
                int deviceTypev1=call.argument("type");
                byte[] bytesv1 = ToolV3.blevbFanMode(deviceTypev1,deviceIDv1,msgIDv1,(short) (fanModev1&0xFFFF));
                AdvertiseData data= getAdvertiseData2(Arrays.copyOfRange(bytesv1, 5, 31));
                startAdv(buildAdvertiseData1(call,data),data);
                break;
            case "blevbRgbSwitch":
                //RGB 开关
                initConfig(result);
                long deviceID4v = ((Number) call.argument("var1")).longValue();
                int  msgIDv4=call.argument("var2");
                int  rgbv4=call.argument("var3");
                int  modev4=call.argument("var4");
                int  lightv4=call.argument("var5");

                int deviceTypev4 = call.argument("type");
                byte[] bytesv4 = ToolV3.blevbRgbSwitch(deviceTypev4, deviceID4v,msgIDv4, rgbv4,modev4,lightv4);
                AdvertiseData advertiseDatav4= getAdvertiseData2(Arrays.copyOfRange(bytesv4, 5, 31));
                startAdv(buildAdvertiseData1(call,advertiseDatav4),advertiseDatav4);break;
            // Answers directly from ToolV3 without touching Bluetooth.
            case "blevbGetLibVersion":
                result.success(ToolV3.blevbGetLibVersion());
                break;
            default:
                // Any unknown method name gets the channel's standard not-implemented reply.
                result.notImplemented();
                break;
        }
    }

    /**
     * Hands both payloads to SendThread and begins a fresh burst. If a burst is already running,
     * resetting the counter restarts its 22 rounds with the new data.
     */
    private void startAdv(AdvertiseData data1, AdvertiseData data2) {
        advertiseData[0]=data1;
        advertiseData[1]=data2;
        // A thread that has ended cannot be restarted in Java, so a new one is created.
        if((sendThread==null)||!sendThread.isAlive()){
            sendThread=new SendThread();
            sendThread.start();
        }
        // The slots are filled before the counter is reset, so the thread never sees a zero
        // counter with old data; the notify then wakes it if it is waiting.
        sendCount=0;
        threadNotify();
    }
    /**
     * Rebuilds the shared settings with this call's duration. It returns the caller's UUID lists
     * when "data" was sent, which also overwrites the third-stage payload, and otherwise returns
     * the encoded payload unchanged.
     */
    private AdvertiseData buildAdvertiseData1(MethodCall call, AdvertiseData advertiseData){
        int duration1 = call.argument("duration");
        advertiseSettings=new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTimeout(duration1).setConnectable(true).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build();
        if(call.argument("data")!=null)
        {
            return getAdvertiseData1(call);
        }
        return advertiseData;
    }

    /**
     * Creates the advertiser lazily, which covers Bluetooth being switched on after attach, then
     * sends the channel's one reply for this call.
     */
    private void initConfig(MethodChannel.Result result) {
        if (bluetoothLeAdvertiser == null) {
            initBleController();
        }
        result.success(bluetoothAdapter.isEnabled());
    }
    /**
     * Packs 26 bytes into 13 service UUIDs of two bytes each, reusing the Bluetooth base UUID so
     * every entry is a 16-bit service UUID.
     */
    private AdvertiseData getAdvertiseData2(byte[] bytes){
        AdvertiseData.Builder advertisementBuilder = new AdvertiseData.Builder();
        String[] data=bytes2List(bytes);
        for(String uuidString:data){
            // service uuid list
            advertisementBuilder.addServiceUuid(ParcelUuid.fromString("0000"+uuidString+"-0000-1000-8000-00805f9b34fb"));
        }
        return advertisementBuilder.build();
    }
    /**
     * Turns each byte into two hex digits, then joins pairs with the second byte first. For
     * example, bytes 0x12 and 0xAB give "12" and "AB", which join as "AB12", and that becomes UUID
     * 0000AB12-0000-1000-8000-00805f9b34fb.
     */
    private String[] bytes2List(byte[] bytes){
        String[] result=new String[13];
        String[] hex=new String[26];

        for(int i=0;i<bytes.length;i++){

            String hex_0=to16String(((255&bytes[i])/16));
            String hex_1=to16String(((255&bytes[i])%16));
            hex[i]=hex_0+hex_1;
        }
        // The loop is fixed at 26 entries, so input shorter than 26 bytes leaves nulls in the
        // output strings, and longer input overflows the hex array.
        for(int i=0;i<26;i=i+2){
            result[i/2]=hex[i+1]+hex[i];
        }
        return result;
    }
    /**
     * Maps 0 to 15 to one uppercase hex digit: 11 gives num - 9 = 2, which is "B", and 0 to 9 fall
     * through to their decimal string.
     */
    private String to16String(int num){
        if(num>9){
            switch(num-9){
                case 1:return "A";
                case 2:return "B";
                case 3:return "C";
                case 4:return "D";
                case 5:return "E";
                case 6:return "F";
            }
        }
        return String.valueOf(num);
    }

    /**
     * Requires "data" to be a list with at least two inner lists. Entry 0 is stored as the
     * third-stage payload as a side effect, and entry 1 is returned for the caller to place.
     */
    private AdvertiseData getAdvertiseData1(MethodCall call) {
        List<List<String>> temp=call.argument("data");
        List<String> temp2=temp.get(1);
        advertiseData3=getAdvertiseData(temp.get(0));
        return getAdvertiseData(temp2);
    }
    /**
     * Each string is placed after "0000" in the base UUID, so a four-hex-digit entry fills the
     * first group to eight digits and gives a 16-bit UUID; the list order is kept.
     */
    private AdvertiseData getAdvertiseData(List<String> list){
        AdvertiseData.Builder advertisementBuilder = new AdvertiseData.Builder();
        for(int i=0;i<list.size();i++){
            // service uuid list
            advertisementBuilder.addServiceUuid(ParcelUuid.fromString("0000"+list.get(i)+"-0000-1000-8000-00805f9b34fb"));
        }
        return advertisementBuilder.build();
    }

    /**
     * Last link of the chain: it starts nothing further.
     */
    class BleAdvertiseCallback3 extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
        }
    }
    /**
     * Second link: whether its advertisement starts or fails, it launches the third-stage payload.
     * A failure still lets the chain go on.
     */
    class BleAdvertiseCallback2 extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            // Rechecked because Bluetooth may have been switched off while the advertisement was
            // starting.
            if (bluetoothAdapter.isEnabled()) {
                bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData3, advertiseCallback3);
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            if (bluetoothAdapter.isEnabled()) {
                bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData3, advertiseCallback3);
            }
        }
    }
    /**
     * First link: it starts the second stage with the slot chosen by sendCount at the time the
     * callback runs, which matches the round's slot unless the thread has already advanced the
     * counter.
     */
    class BleAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            if (bluetoothAdapter.isEnabled()) {
                bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData[sendCount%2], advertiseCallback2);
            }
        }
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            if (bluetoothAdapter.isEnabled()) {
                bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData[sendCount%2], advertiseCallback2);
            }
        }
    }

    /**
     * Runs bursts of rounds. Each round clears the three stages, starts the first stage, and waits
     * 200 ms, so a full burst of 22 rounds lasts about 4.4 s.
     */
    class SendThread extends Thread{
        @Override
        public void run() {
            super.run();
            // The slot array is never reassigned in this class, so this condition stays true and
            // the thread waits in threadLock between bursts instead of exiting.
            while(advertiseData!=null&&advertiseData.length>0){
                // With Bluetooth off the thread goes back to waiting even in mid-burst, and a
                // later startAdv is needed to wake it.
                if(sendCount<22&&bluetoothAdapter.isEnabled())
                {
                    // Stopping all three stages first stops advertisements from one round from
                    // piling up with the next.
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback3);
                    // the final rounds advertise the placeholder data
                    if(sendCount>19){
                        advertiseData[0]=advertiseDataTemp;
                        advertiseData[1]=advertiseDataTemp;
                        advertiseData3=advertiseDataTemp;
                    }
                    bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData[sendCount%2], advertiseCallback);
                    try {
                        // An interrupt skips the increment, so the same round repeats.
                        Thread.sleep(200);
                        sendCount=sendCount+1;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // After round 21 the counter reaches 22, and everything is stopped at once
                    // instead of waiting for the advertising timeout.
                    if(sendCount>=22&&bluetoothAdapter.isEnabled())
                    {
                        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);
                        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback3);
                    }
                }else{
                    // Parks the thread until startAdv calls threadNotify; the counter is checked
                    // again after it wakes.
                    threadLock();
                }

            }
        }
    }
    /**
     * Waits on the shared monitor. An interrupt is printed and the thread returns to its loop.
     */
    private void threadLock(){
        synchronized (lock){
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * notify wakes a single waiter, which is enough because SendThread is the one thread that
     * waits on this lock.
     */
    private void threadNotify(){
        synchronized (lock){
            lock.notify();
        }
    }
    /**
     * Does nothing unless an adapter exists and is enabled. Otherwise it creates the advertiser,
     * the three callbacks, the placeholder payload and default settings with a 2000 ms timeout,
     * which commands later replace.
     */
    private void initBleController(){
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            advertiseCallback = new BleAdvertiseCallback();
            advertiseCallback2 = new BleAdvertiseCallback2();
            advertiseCallback3 = new BleAdvertiseCallback3();
            List<String> temp=new ArrayList<>();
            temp.add("bbaa");
            temp.add("3412");
            advertiseDataTemp=getAdvertiseData(temp);
            advertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTimeout(2000)
                    .setConnectable(true)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
        }
    }

    /**
     * The activity field is usually still null when the engine attaches, so null is passed and the
     * private overload leaves the field unchanged.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        onAttachedToEngine(binding.getBinaryMessenger(),activity);
    }

    /**
     * A null activity never overwrites an activity that was already set. getDefaultAdapter returns
     * null on a device with no Bluetooth, which is what the check in onMethodCall relies on.
     */
    private void onAttachedToEngine(BinaryMessenger messenger,Activity currentActivity){
        if(currentActivity!=null) {
            activity=currentActivity;
        }
        methodChannel=new MethodChannel(messenger, CHANNEL);
        methodChannel.setMethodCallHandler(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initBleController();
    }

    /**
     * Unhooks the handler so the channel no longer calls into this instance. SendThread and any
     * running advertisements are not stopped here.
     */
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        methodChannel=null;
    }

    /**
     * Store launches and the enable dialog need this activity; while it is null those branches
     * reply without doing anything.
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity=binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity=null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity=binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity=null;
    }
}
