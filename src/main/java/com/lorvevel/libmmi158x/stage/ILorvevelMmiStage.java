package com.lorvevel.libmmi158x.stage;

/**
 * The stage the 158x manager runs: the same contract as the 1568 one.
 */
public interface ILorvevelMmiStage extends com.lorvevel.libmmi1568.stage.ILorvevelMmiStage {
}
