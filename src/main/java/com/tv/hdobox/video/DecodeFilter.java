package com.tv.hdobox.video;

/**
 * Pure per-track policy for the on-device decode mode: only unencrypted tracks in a
 * passthrough encoding are considered, and each must pass every gate of {@link #decide}.
 */
public final class DecodeFilter {

	/**
	 * Tracks this device may decode locally when the sound mode asks for it. A track
	 * whose mime is not here is left alone.
	 */
	public static final String[] PASSTHROUGH_MIMES = {
			"audio/eac3",
			"audio/eac3-joc",
			"audio/ac3",
			"audio/ac4",
			"audio/vnd.dts",
			"audio/vnd.dts.hd",
			"audio/vnd.dts.uhd;profile=p2",
			"audio/true-hd"
	};

	// Decisions, in the order they are evaluated.
	public static final String NOT_COMPRESSED = "not a passthrough format";
	/** Encrypted tracks are left to the stock path. */
	public static final String ENCRYPTED = "encrypted (stock path decides)";
	public static final String QUERY_FAILED = "decoder query failed";
	public static final String NO_DECODER = "no decoder";
	public static final String DECODER_REJECTS = "decoder does not support this track";
	public static final String NO_PCM_OUTPUT = "output does not accept the PCM result";
	public static final String DECODE = "decoded on device";

	/** Result of a decoder query for one track format. */
	public static final class Decoders {
		/** Resolving the decoder list failed. */
		public final boolean queryFailed;
		/** How many decoders the device lists for the format. */
		public final int listed;
		/** Whether any of them supports this actual format. */
		public final boolean anySupportsFormat;

		public Decoders(boolean queryFailed, int listed, boolean anySupportsFormat) {
			this.queryFailed = queryFailed;
			this.listed = listed;
			this.anySupportsFormat = anySupportsFormat;
		}
	}

	private DecodeFilter() {}

	/**
	 * Exact, case-sensitive match, including any parameters after ';'. For example,
	 * "audio/vnd.dts.uhd;profile=p2" matches only in that exact form.
	 */
	public static boolean isPassthroughMime(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		for (String candidate : PASSTHROUGH_MIMES) {
			if (candidate.equals(mimeType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every gate on-device decoding must pass, answered in order. {@code pcmAccepted}
	 * tells whether the output accepts the PCM the decoder would produce.
	 */
	public static String decide(String mimeType,
			boolean encrypted,
			Decoders decoders,
			boolean pcmAccepted) {
		// The first failing gate is the answer. Encryption is checked before the decoder result,
		// so an encrypted track with null decoders yields ENCRYPTED, not QUERY_FAILED.
		if (!isPassthroughMime(mimeType)) {
			return NOT_COMPRESSED;
		}
		if (encrypted) {
			return ENCRYPTED;
		}
		if (decoders == null || decoders.queryFailed) {
			return QUERY_FAILED;
		}
		// A listed count of zero or less means no decoder.
		if (decoders.listed <= 0) {
			return NO_DECODER;
		}
		if (!decoders.anySupportsFormat) {
			return DECODER_REJECTS;
		}
		if (!pcmAccepted) {
			return NO_PCM_OUTPUT;
		}
		return DECODE;
	}

	/** Log-friendly description of one track. */
	public static String describe(String mimeType, String codecs, int channelCount, int sampleRateHz) {
		// For example, "audio/eac3" with codecs "ec-3", 6 channels and 48000 Hz gives "eac3(ec-3)
		// 6ch 48000Hz". "audio/vnd.dts.uhd;profile=p2" is labelled "vnd.dts.uhd-x".
		String codec = mimeType == null ? "?" : mimeType.startsWith("audio/")
				? mimeType.substring("audio/".length())
				: mimeType;
		int semicolon = codec.indexOf(';');
		String label = semicolon < 0 ? codec : codec.substring(0, semicolon) + "-x";
		// Codecs are shown only when they are 1 to 24 letters, digits, dots or hyphens; otherwise
		// they are omitted, which keeps log lines short.
		String codecSuffix = codecs != null && codecs.matches("[A-Za-z0-9.\\-]{1,24}")
				? "(" + codecs + ")" : "";
		String channels = channelCount > 0 ? channelCount + "ch" : "?ch";
		String rate = sampleRateHz > 0 ? sampleRateHz + "Hz" : "?Hz";
		return label + codecSuffix + " " + channels + " " + rate;
	}
}
