/*
 * Combines three flags under the instance lock: configured, failed and, when required, completion
 * of the latest voiceprint item.
 */
package com.sybezo.gm;

/**
 * 记录千问声纹确认状态；需要声纹时只会在 completed(当前任务) 后进入 ready，failed 不可逆。
 * 任何情况下都要在 session.updated 后才 ready。
 */
public final class CloudSessionGate {
    private final boolean required;
    private boolean configured, completed, failed;
    private String item = "";

    public CloudSessionGate(boolean voiceprintRequired) { required = voiceprintRequired; }

    public synchronized void configured() { configured = true; }
    /**
     * A new item id resets completion, so only a completed event for the newest item counts; empty
     * ids are ignored.
     */
    public synchronized void inProgress(String itemId) { if (!failed && !itemId.isEmpty()) { item = itemId; completed = false; } }
    public synchronized void completed(String itemId) { if (!failed && !item.isEmpty() && item.equals(itemId)) completed = true; }
    public synchronized void failed() { failed = true; }
    public synchronized boolean ready() { return !failed && configured && (!required || completed); }
    public synchronized boolean isFailed() { return failed; }
}
