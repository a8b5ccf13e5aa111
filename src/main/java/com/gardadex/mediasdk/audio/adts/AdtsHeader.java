/*
 * Builds the 7-byte ADTS header that goes before each AAC frame, with the profile fixed at AAC LC
 * and the frequency index taken from getSampleRateIndex.
 */
package com.gardadex.mediasdk.audio.adts;

public class AdtsHeader {
	/**
	 * Writes a 7-byte ADTS header into packet for a frame of packetLen bytes
	 * with the given parameters.
	 */
	public static void writeAdtsHeader(byte[] packet, int samplerate,
			int channel, int packetLen) {
		int profile = 2; // AAC LC
		int freqIdx = getSampleRateIndex(samplerate); // 11: 8000Hz, 4:
														// 44100Hz, 0: 96000Hz
		int chanCfg = channel; // MPEG-4 Audio Channel Configuration. 1
								// Channel front-center

		/* fill in ADTS data */
		packet[0] = (byte) 0xFF;
		packet[1] = (byte) 0xF1;
		// Byte 2 packs the 2-bit object type (profile minus 1), the 4-bit frequency index and the
		// top channel bit; for example 44100 Hz mono gives (1<<6)+(4<<2)+0 = 0x50.
		packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2)
				+ (chanCfg >> 2));
		// The frame length is a 13-bit field split over three bytes: its top 2 bits go here, the
		// middle 8 bits into byte 4 and the low 3 bits into byte 5, so packetLen must stay below
		// 8192.
		packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
		packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
		// 0x1F here and 0xFC in byte 6 set the buffer fullness bits to all ones and the raw data
		// block count to zero.
		packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
		packet[6] = (byte) 0xFC;
	}
	/**
	 * Rates that are not in the table return 15.
	 */
	public static int getSampleRateIndex(int samplerate){
		int index = 0;
		switch (samplerate) {
        case 96000:
            index = 0;
            break;
        case 88200:
            index = 1;
            break;
        case 64000:
            index = 2;
            break;
        case 48000:
            index = 3;
            break;
        case 44100:
            index = 4;
            break;
        case 32000:
            index = 5;
            break;
        case 24000:
            index = 6;
            break;
        case 22050:
            index = 7;
            break;
        case 16000:
            index = 8;
            break;
        case 12000:
            index = 9;
            break;
        case 11025:
            index = 10;
            break;
        case 8000:
            index = 11;
            break;
        case 7350:
            index = 12;
            break;
        default:
        	index=15;
        	break;
        }
		return index;
	}
}
