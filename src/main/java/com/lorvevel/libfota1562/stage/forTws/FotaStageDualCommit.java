/*
 * Commits on both sides by starting two stages in turn: first the relay commit stage, which wraps
 * its command for forwarding, then the local commit stage. Neither stage is stored, so this stage
 * keeps no reference to them after start returns.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_05_Commit;

public class FotaStageDualCommit extends FotaStage {

    public FotaStageDualCommit(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        stageName = "DualCommit";
    }

    @Override
    public final void start() {

        FotaStage stage_commit_partner = new FotaStage_05_CommitRelay(mgr);
        FotaStage stage_commit = new FotaStage_05_Commit(mgr);

        stage_commit_partner.start();
        stage_commit.start();
    }
}
