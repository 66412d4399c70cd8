/*
 * Asks the device for its build information, decodes the CPU id, CPU name, SDK version and build
 * time from a successful reply, and writes them as four text lines to version.txt in the dump
 * folder named by the timestamp. genRacePackets queues a command with no payload under simpleName,
 * and parsePayloadAndCheckCompeted finds it there to mark it Success or Error. A failed file write
 * is only logged, and the packet is still marked Success.
 */
package com.lorvevel.liblogdump.onlinedump;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.yl.lib.privacy_proxy.PrivacyProxyResolver;
import com.yl.lib.privacy_replace.PrivacyFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class StageGetBuildInfo extends DumpStage {
    /**
     * Folder name under Documents/Lorvevel/Dump where version.txt is written.
     */
    private String mFolder;
    public StageGetBuildInfo(LorvevelDumpMgr dumpMgr, String timestamp) {
        super(dumpMgr);
        this.raceId = 0x1E08;
        this.respType = 0x5b;
        this.mFolder = timestamp;
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet =
                new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId);

        cmdQueue.offer(packet);
        packetMap.put(simpleName, packet);
    }


    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] racePacket, byte payloadLength,
                                             int rawLength) {
        // Status is the payloadLength argument, not a byte read from racePacket.
        byte status = payloadLength;
        logger.d(simpleName
                , "RACE_GET_BUILD_VERSION_INFO resp status: " + status);
        RacePacket racePacketElem = packetMap.get(simpleName);
        if (status == 0) {
            //RACE_OK
            int cpuId = racePacket[6]; // CPU ID
            // The reply is read as follows: index 6 is the CPU id (sign-extended, so values above
            // 0x7F print as negative), 7 to 22 the CPU name (16 bytes), 23 to 70 the SDK version
            // (48 bytes), and 71 to 118 the build time (48 bytes). The reply must therefore hold
            // at least 119 bytes or arraycopy throws.
            byte[] CPUNameBuf = new byte[16];
            System.arraycopy(racePacket, 7, CPUNameBuf, 0, CPUNameBuf.length);
            // Decoding uses the platform default charset; trim later removes zero padding, since
            // it strips chars at or below space.
            String CPUName = new String(CPUNameBuf);

            byte[] blueBuf = new byte[48];
            System.arraycopy(racePacket, 23, blueBuf, 0, blueBuf.length);

            String sdk  = new String(blueBuf);
            Arrays.fill(blueBuf, (byte) 0);

            System.arraycopy(racePacket, 71, blueBuf, 0, blueBuf.length);
            String buildTime = new String(blueBuf);
            //version.txt file
            OutputStream out = null;
            try {
                // Above API 29 the file is created through MediaStore; API 29 and below use the
                // direct file path.
                if (Build.VERSION.SDK_INT > 29) {
                    String relDir = Environment.DIRECTORY_DOCUMENTS + File.separator + "Lorvevel" + File.separator + "Dump" + File.separator + mFolder;
                    ContentResolver resolver = this.dumpMgr.mCtx.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, "version.txt");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, relDir);
                    Uri sdcardUri = MediaStore.Files.getContentUri("external");
                    Uri fileUri = PrivacyProxyResolver.Proxy.insert(resolver, sdcardUri, values);
                    out = resolver.openOutputStream(fileUri);
                    out.write(("CPU ID: " + cpuId + "\n").getBytes());
                    out.write(("CPU name: " + CPUName.trim() + "\n").getBytes());
                    out.write(("SDK version: " + sdk.trim() + "\n").getBytes());
                    out.write(("Build time: " + buildTime.trim() + "\n").getBytes());
                    out.flush();
                    out.close();
                } else {
                    String path =  String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)) + File.separator + "Lorvevel" + File.separator + "Dump" + File.separator + mFolder + File.separator;
                    File folder_file = new PrivacyFile(path);
                    if (!folder_file.exists()) {
                        folder_file.mkdirs();
                    }
                    File logFile = new PrivacyFile(path, "version.txt");
                    if (!logFile.exists()) {
                        logFile.createNewFile();
                    }
                    // Opened in append mode, so a repeated reply adds another four lines to an
                    // existing version.txt.
                    out = new FileOutputStream(logFile, true);
                    out.write(("CPU ID: " + cpuId + "\n").getBytes());
                    out.write(("CPU name: " + CPUName.trim() + "\n").getBytes());
                    out.write(("SDK version: " + sdk.trim() + "\n").getBytes());
                    out.write(("Build time: " + buildTime.trim() + "\n").getBytes());
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                logger.d("StageGetBuildInfo", "create FileOutputStream fail");

                e.printStackTrace();
            } finally {
                // Closes the stream if an exception left it open; any exception from close is
                // ignored.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Reached even when writing the file failed, because the catch only logs.
            racePacketElem.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {

            racePacketElem.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
