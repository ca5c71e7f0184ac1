/*
 * Value types that AoqDeviceMonitor passes to its Delegate: enums for reachability, network type
 * and app run state, plus two immutable holders built from them. Each enum gives fixed ints
 * through getValue, which here equal the constants' ordinals.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

/**
 * Readings the device monitor hands to the engine.
 */
public final class AoqDeviceMonitorTypes {

    private AoqDeviceMonitorTypes() {
    }

    public enum AoqNetReachability {
        AoqNetReachabilityNotReachable(0),
        AoqNetReachabilityReachable(1);

        private final int value;

        AoqNetReachability(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AoqNetType {
        AoqNetTypeNone(0),
        AoqNetTypeWifi(1),
        AoqNetTypeCellular(2),
        AoqNetTypeEthernet(3),
        AoqNetTypeOther(4);

        private final int value;

        AoqNetType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AoqAppRunState {
        AoqAppRunStateForeground(0),
        AoqAppRunStateBackground(1);

        private final int value;

        AoqAppRunState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Built by AoqDeviceMonitor.toNetStatus, which pairs NotReachable only with AoqNetTypeNone,
     * and Reachable with every other type.
     */
    public static final class NetStatusInfo {
        public final AoqNetReachability reachability;
        public final AoqNetType netType;

        public NetStatusInfo(AoqNetReachability reachability, AoqNetType netType) {
            this.reachability = reachability;
            this.netType = netType;
        }
    }

    /**
     * The final field is visible to any thread that receives the object, without locking.
     */
    public static final class AppStateInfo {
        public final AoqAppRunState runState;

        public AppStateInfo(AoqAppRunState runState) {
            this.runState = runState;
        }
    }
}
