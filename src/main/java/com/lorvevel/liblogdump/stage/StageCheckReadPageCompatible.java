/*
 * Sends one flash page read command with race id 0x0403 built from the 6-byte payload, which the
 * caller must fill before start. Payload bytes 2 to 5 are kept as the expected address. On a zero
 * status, the address echoed at response offset 10 must match that address. The value from
 * response bytes 2 and 3 then decides whether the listener is told the device is compatible. The
 * constructor allows two retries and stops the dump on failure.
 */
package com.lorvevel.liblogdump.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.libutils.Converter;

public class StageCheckReadPageCompatible extends DumpStage
{

    // ===============================================================================

    public String tag = "StageCheckReadPageCompatible";

    private int address;

    /**
     * Bytes 2 to 5 hold the address checked against the response; the caller sets the whole array
     * before start.
     */
    public byte[] payload = new byte[6];

    // ===============================================================================
    public StageCheckReadPageCompatible(LorvevelDumpMgr dumpMgr)
    {
        super(dumpMgr);
        this.raceId = 0x0403;
        this.respType = RacePacket.TYPE_RESPONSE;
        this.retryLimit = 2;
        this.stopWhenFail = true;
    }

    // ===================================================================================================================================
    @Override
    public final void genRacePackets()
    {
        // remember the requested address to verify it against the response
        RacePacket cmdPacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.raceId, payload);

        // The address is read from the same payload bytes that are sent, so it always matches what
        // the device was asked for.
        byte[] bytesOfAddress = new byte[4];
        System.arraycopy(payload, 2, bytesOfAddress, 0, 4);
        address = Converter.bytesToInt32(bytesOfAddress);

        this.cmdQueue.offer(cmdPacket);
        this.packetMap.put(tag, cmdPacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int packetType)
    {
        logger.d(tag, "RACE_FLASH_PAGE_READ resp status: " + status);

        RacePacket rp = this.packetMap.get(tag);

        // This is the status extracted from the raw response in handleResp, not a value computed
        // by parsing.
        if (status == 0x00)
        {
            byte[] bytesOfAddress = new byte[4];
            System.arraycopy(rawData, 10, bytesOfAddress, 0, 4);
            int retAddr = Converter.bytesToInt32(bytesOfAddress);

            // On an address mismatch the stored packet's status is left unchanged, and status 1
            // makes handleResp report failure.
            if (retAddr != this.address)
            {
                this.respStatusSuccess = false;
                this.status = 0x01;
                logger.d(tag, "RACE_FLASH_PAGE_READ ret addr :" + retAddr + " is not match : "+ address);
                return;
            }
            else
            {
                // Above 266 the listener is told true; 266 or less gives false.
                int wMcsCal = Converter.bytesToU16(rawData[3],rawData[2]);
                if(wMcsCal > 266){
                    this.dumpListenerMgr.notifyDumpCompatibleStatus(true);
                    logger.d(tag, "support 3 page");
                }else{
                    this.dumpListenerMgr.notifyDumpCompatibleStatus(false);
                    logger.d(tag, "support 1 page");
                }
            }

            // Marked Success only after the address matched and compatibility was reported.
            rp.setPacketStatusEnum(PacketStatusEnum.Success);

        }
        else
        {
            rp.setPacketStatusEnum(PacketStatusEnum.Error);
            return;
        }
    }
}
