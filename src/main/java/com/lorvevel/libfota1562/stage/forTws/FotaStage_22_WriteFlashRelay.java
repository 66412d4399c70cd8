/*
 * Runs the single-device page writes against the partner's differing partitions. Each page program
 * (1026) is sent inside a relay command (3329), and the writes are counted under the partner's
 * role.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_12_WriteFlash;

import java.util.List;

/** Writes the partner's image through the agent: each page program relayed to the partner. */
public class FotaStage_22_WriteFlashRelay extends FotaStage_12_WriteFlash {

    public FotaStage_22_WriteFlashRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        stageName = "22_WriteFlashRelay";
        raceId = 3329;
        raceRespType = 93;
        relayRaceId = 1026;
        relayRaceRespType = 93;
        isRelay = true;
        roleId = AgentPartnerEnum.PARTNER.getId();
        stageEnum = FotaStageEnum.TwsWriteFlash;
    }

    @Override
    protected final List<PARTITION_DATA> partitions() {
        return FotaStage.getPartnerDiffPartitions();
    }
}
