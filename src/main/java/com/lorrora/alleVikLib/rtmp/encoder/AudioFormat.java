/*
 * A plain holder for four audio encoding settings, filled from arguments or copied from another
 * instance.
 */
package com.lorrora.alleVikLib.rtmp.encoder;

public class AudioFormat {

	/**
	 * These defaults never apply, since both constructors assign all four fields.
	 */
	public int SampleRate = 44100;
	public int ChannelSize = 16;
	public int Channel = 2;
	public int BitRate = 64000;
	
	public AudioFormat(int _samplerate, int _channelsize, int _channel, int _bitrate)
	{
		SampleRate = _samplerate;
		ChannelSize = _channelsize;
		Channel = _channel;
		BitRate = _bitrate;
	}
	
	/**
	 * Copies four int values, so later changes to either object leave the other unchanged.
	 */
	public AudioFormat(AudioFormat af)
	{
		SampleRate = af.SampleRate;
		ChannelSize = af.ChannelSize;
		Channel = af.Channel;
		BitRate = af.BitRate;
	}
}
