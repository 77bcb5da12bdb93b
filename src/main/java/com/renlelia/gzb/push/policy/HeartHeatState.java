/*
 * The two phases of SmartHeartBeat's adaptive heartbeat interval tuning.
 */
package com.renlelia.gzb.push.policy;

public enum HeartHeatState{
    EXPLORE, //探索下行合适的心跳间隔时间
    STABILIZATION,//计算结果表明当前心跳间隔时间适合，进入稳定态
}
