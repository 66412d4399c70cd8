package com.lorvevel.libmmi1568.stage;

/**
 * The stage the 1568 manager runs: the 1562 stage contract, and whether the app built the stage.
 */
public interface ILorvevelMmiStage extends com.lorvevel.libmmi1562.stage.ILorvevelMmiStage {
    boolean isCustomizedStage();
}
