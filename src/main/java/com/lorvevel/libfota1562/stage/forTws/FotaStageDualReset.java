/*
 * Resets both sides by starting two stages in turn: first the relay detach-reset stage, which
 * wraps its command for forwarding, then the local detach-reset stage. Neither stage is kept after
 * start returns.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_05_DetachReset;

public class FotaStageDualReset extends FotaStage {

    public FotaStageDualReset(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        stageName = "DualReset";
    }

    @Override
    public final void start() {

        FotaStage stage_reset_partner = new FotaStage_05_DetachResetRelay(mgr);
        FotaStage stage_reset = new FotaStage_05_DetachReset(mgr);

        stage_reset_partner.start();
        stage_reset.start();
    }
}
