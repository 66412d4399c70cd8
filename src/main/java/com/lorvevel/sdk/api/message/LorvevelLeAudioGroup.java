package com.lorvevel.sdk.api.message;

/**
 * A broadcast group (BIG): its sync status and subgroups.
 */
public class LorvevelLeAudioGroup {

    public byte syncStatus;
    public LorvevelLeAudioSubGroup[] subGroups;
}
