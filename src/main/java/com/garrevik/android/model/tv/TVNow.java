package com.garrevik.android.model.tv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * What is on one channel now: the channel and its current and next programs.
 */
public class TVNow {

    @SerializedName("channel")
    @Expose
    private Channel channel;
    @SerializedName("program")
    @Expose
    private List<Program> program;

    public Channel getChannel() { return channel; }
    public void setChannel(Channel channel) { this.channel = channel; }

    public List<Program> getProgram() { return program; }
    public void setProgram(List<Program> program) { this.program = program; }
}
