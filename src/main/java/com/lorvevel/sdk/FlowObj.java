/*
 * Carries one SDK flow: its flow enum, message id, optional parameter map and listener, plus two
 * callbacks set after construction. performExecution runs the execution callback with this object,
 * and performUpdate passes a status and message to the update callback. Each does nothing and
 * returns false while its callback is unset. The partner flag starts false and changes only
 * through setPartnerExisting.
 */
package com.lorvevel.sdk;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.HashMap;

public class FlowObj {

    public interface FlowExecution{
        void execute(FlowObj obj);
    }

    public interface ResultUpdate{
        void update(LorvevelStatusCode code, LorvevelBaseMsg msg);
    }

    private LorvevelSDK.FLOW_ENUM FlowEnum;
    private LorvevelMessageID MsgID;
    // The callbacks are transient: the controls log a flow with Gson, which cannot write them.
    private transient LorvevelDeviceListener Listener;
    private transient FlowExecution mExecution;
    private transient ResultUpdate mUpdate;
    /**
     * Null when the three-argument constructor is used; otherwise the caller's map is kept by
     * reference, not copied.
     */
    private HashMap<String, Object> Parameter;
    private boolean IsPartnerExisting;

    public FlowObj(LorvevelSDK.FLOW_ENUM FlowEnum, LorvevelMessageID MsgID, LorvevelDeviceListener Listener){
        this.FlowEnum = FlowEnum;
        this.MsgID = MsgID;
        this.Listener = Listener;
    }

    public FlowObj(LorvevelSDK.FLOW_ENUM FlowEnum, LorvevelMessageID MsgID, HashMap<String, Object> Parameter, LorvevelDeviceListener listener){
        this.FlowEnum = FlowEnum;
        this.MsgID = MsgID;
        this.Listener = listener;
        this.Parameter = Parameter;
    }

    public final LorvevelSDK.FLOW_ENUM getFlowEnum(){ return FlowEnum; }

    public final LorvevelDeviceListener getListener(){ return Listener; }

    public final LorvevelMessageID getMsgID(){ return MsgID; }

    public final HashMap<String, Object> getParameter(){ return Parameter; }

    public final boolean isPartnerExisting(){ return IsPartnerExisting;}

    public Boolean performExecution()
    {
        boolean executed = false;
        // The field is read into a local once, so the null check and the call act on the same
        // callback even if setExecution replaces it in between.
        FlowExecution execution = this.mExecution;
        if (execution != null) {
            execution.execute(this);
            executed = true;
        }

        return executed;
    }

    /**
     * Returns true only when an update callback was set and was handed the status and message.
     */
    public boolean performUpdate(LorvevelStatusCode status, LorvevelBaseMsg msg)
    {
        boolean updated = false;
        ResultUpdate update = this.mUpdate;
        if (update != null) {
            update.update(status, msg);
            updated = true;
        }

        return updated;
    }

    public void setExecution(FlowExecution execution)
    {
        this.mExecution = execution;
    }

    public final void setPartnerExisting(boolean tag)
    {
        this.IsPartnerExisting = tag;
    }

    public void setUpdate(ResultUpdate update)
    {
        this.mUpdate = update;
    }
}
