/*
 * RC4: the constructor mixes the key into the permutation s, and each rc4 call XORs the data with
 * key stream that goes on from the i and j left by earlier calls, so calls on one instance must
 * follow the message's byte order.
 */
package org.pribeno.juikerapi;

/**
 * RC4 stream cipher. Each instance keeps its own key stream, so one instance encrypts or decrypts
 * one message; the same key applied again gives the text back.
 */
public class RC4 {
	private final int[] s = new int[256];
	private int i;
	private int j;

	public RC4(byte[] key) {
		for (int k = 0; k < 256; k++) {
			s[k] = k;
		}
		int t = 0;
		for (int k = 0; k < 256; k++) {
			t = (t + s[k] + (key[k % key.length] & 0xff)) & 0xff;
			swap(k, t);
		}
	}

	public byte[] rc4(byte[] data) {
		byte[] out = new byte[data.length];
		for (int k = 0; k < data.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			swap(i, j);
			out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	private void swap(int a, int b) {
		int tmp = s[a];
		s[a] = s[b];
		s[b] = tmp;
	}
}
