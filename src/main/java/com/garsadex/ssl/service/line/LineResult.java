/*
 * Plain holder filled once through the constructor with the chosen line, its type, its address and
 * the candidate lines; its fields stay public and can be changed.
 */
package com.garsadex.ssl.service.line;

/**
 * Result of one line selection.
 */
public class LineResult {
    public String selectUrl;    // 选中的线路
    public int lineType;     // 线路类型
    public String vpnAddress;   // 选中线路的地址
    public String[] candidate;  // 候选线路

    public LineResult(String selectUrl, int lineType, String vpnAddress, String[] candidate) {
        this.selectUrl = selectUrl;
        this.lineType = lineType;
        this.vpnAddress = vpnAddress;
        this.candidate = candidate;
    }
}
