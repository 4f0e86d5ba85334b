/*
 * Groups static helpers that share no state: key creation that validates curve, hash and
 * point-format numbers before asking the Registry's key manager for a key, argument, state and
 * index checks, a Vorbis comment-header reader driven through ByteReader, and UTF-8 decoders for
 * two-, three- and four-byte sequences that write chars into a caller's array. Order matters
 * inside newKey, where every check runs before the Registry lock is taken, and in
 * readCommentHeader, which verifies the header prefix before reading any field.
 */
package work.request;

import android.os.RemoteException;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReference;

import media.CommentHeader;

import internal.ByteReader;
import internal.Charsets;
import internal.HashTypes;
import internal.HeaderException;
import internal.KeyManager;
import internal.KeyRequest;
import internal.KeyTemplate;
import internal.RemoteCallback;
import internal.Registry;
import internal.Utf8Exception;

import crypto.CurveValidator;

import logging.Log;

public final class ProtoUtil {

	public static void newKey(KeyRequest keyRequest) {
		try {
			CurveValidator.validate(mapCurveType(keyRequest.getParams().getCurve()));
			// The hash type is checked only for HMAC support; the returned name is discarded.
			hmacAlgorithm(keyRequest.getParams().getHashType());
			if (keyRequest.getPointFormat() == 2) {
				throw new GeneralSecurityException("unknown EC point format");
			}
			KeyTemplate newKeyTemplate = keyRequest.getKeyData().getTemplate();
			// Manager lookup, the permission check and key creation run as one step with respect
			// to other code that synchronizes on Registry.class.
			synchronized (Registry.class) {
				KeyManager keyManager = Registry.getKeyManagerInfo(newKeyTemplate.getTypeUrl()).getKeyManager();
				if (!(Boolean) Registry.newKeyAllowed.get(newKeyTemplate.getTypeUrl())) {
					throw new GeneralSecurityException("newKey-operation not permitted for key type " + newKeyTemplate.getTypeUrl());
				}
				keyManager.newKey(newKeyTemplate.getValue());
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	// Value 1 is the unrecognized enum value.
	public static int mapCurveType(int curveType) {
		// The input is shifted by 2: 4 gives 1, 5 gives 2 and 6 gives 3; every other input falls
		// to the default.
		int number = curveType - 2;
		switch (number) {
			case 2:
				return 1;
			case 3:
				return 2;
			case 4:
				return 3;
			default:
				// Input 1 gets IllegalArgumentException; any other unmapped input gets
				// GeneralSecurityException reporting the shifted number, so 7 reports 5.
				if (curveType != 1) {
					throw sneakyThrow(new GeneralSecurityException("unknown curve type: " + Integer.toString(number)));
				}
				throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
		}
	}

	// Value 1 is the unrecognized enum value.
	public static int mapPointFormat(int pointFormat) {
		// Input 3 gives 1, 4 gives 2 and 5 gives 3; the default branch behaves as in mapCurveType.
		int number = pointFormat - 2;
		switch (number) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			default:
				if (pointFormat != 1) {
					throw sneakyThrow(new GeneralSecurityException("unknown point format: " + Integer.toString(number)));
				}
				throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
		}
	}

	/**
	 * Java's % keeps the sign of n, so -7 % 3 is -1 and adding m gives 2; m must be positive for a
	 * result in [0, m), and m of 0 throws ArithmeticException.
	 */
	public static final int positiveMod(int n, int m) {
		int remainder = n % m;
		return remainder < 0 ? (remainder + m) : remainder;
	}

	/**
	 * Counts unsigned shifts until the value reaches zero: 5 (binary 101) gives 3, while 0 and
	 * every negative input give 0 because the loop needs a positive value.
	 */
	public static int bitLength(int number) {
		int bitLength = 0;
		int remaining = number;
		while (remaining > 0) {
			remaining >>>= 1;
			bitLength++;
		}
		return bitLength;
	}


	/**
	 * An empty reference is a silent no-op; RemoteException and NullPointerException from the
	 * callback are logged and swallowed, and any other exception propagates.
	 */
	public static <T> void invokeListener(AtomicReference<T> ref, RemoteCallback<T> consumer) {
		T listener = ref.get();
		if (listener == null) {
			return;
		}
		try {
			consumer.invoke(listener);
		} catch (RemoteException e) {
			Log.warning("#007 Could not call remote method.", e);
		} catch (NullPointerException e) {
			Log.error("NullPointerException occurs when invoking a method from a delegating listener.", e);
		}
	}

	public static void checkArgument(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Bytes 0x00 to 0x7F are non-negative as Java bytes and every byte with the high bit set is
	 * negative, so the sign alone decides.
	 */
	public static boolean isAscii(byte b) {
		return b >= 0;
	}

	public static String hmacAlgorithm(int hashType) throws NoSuchAlgorithmException {
		// Shifted by 2: hash type 3 maps to HmacSha1, 4 to HmacSha384, 5 to HmacSha256, 6 to
		// HmacSha512 and 7 to HmacSha224.
		switch (hashType - 2) {
			case 1:
				return "HmacSha1";
			case 2:
				return "HmacSha384";
			case 3:
				return "HmacSha256";
			case 4:
				return "HmacSha512";
			case 5:
				return "HmacSha224";
			default:
				throw new NoSuchAlgorithmException("hash unsupported for HMAC: " + Integer.toString(HashTypes.toNumber(hashType)));
		}
	}

	public static CommentHeader readCommentHeader(
		ByteReader source,
		boolean containsHeaderType,
		boolean isFormatVersionV2
	) throws HeaderException {
		// When the packet still carries its type byte, it must be header type 3 followed by the
		// letters 'vorbis', or this throws.
		if (containsHeaderType) {
			checkVorbisHeader(3, source, false);
		}
		String vendor = source.readString((int) source.readVarint(), Charsets.UTF_8);
		long commentListLen = source.readVarint();
		// Bounding the count by the remaining bytes keeps a corrupt count from sizing a huge array
		// before any comment is read.
		if (commentListLen < 0 || commentListLen > source.remaining()) {
			throw HeaderException.create("invalid comment count: " + commentListLen, null);
		}
		String[] comments = new String[(int) commentListLen];
		for (int i = 0; i < commentListLen; i++) {
			long commentLen = source.readVarint();
			comments[i] = source.readString((int) commentLen, Charsets.UTF_8);
		}
		// Only in the v2 format is one more byte read, and its low bit must be 1.
		if (isFormatVersionV2) {
			int flag = source.readByte();
			if ((flag & 0b1) == 0) {
				throw HeaderException.create("framing bit expected to be set", null);
			}
		}
		return new CommentHeader(vendor, comments);
	}

	/**
	 * The message must be a String or null; any other object makes the cast throw
	 * ClassCastException instead.
	 */
	public static void checkArgumentWithMessage(
		boolean expression,
		Object errorMessage
	) {
		if (!expression) {
			throw new IllegalArgumentException((String) errorMessage);
		}
	}

	/**
	 * Valid indexes run from 0 to size - 1, so a size of 0 rejects every index.
	 */
	public static int checkIndex(int index, int size) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException();
		}
		return index;
	}

	/**
	 * quiet turns each failure into a false return instead of a HeaderException; success consumes
	 * seven bytes, one type byte and six letters, and a failure after the length check leaves the
	 * reader past whatever bytes were already read.
	 */
	public static boolean checkVorbisHeader(int expectedType, ByteReader source, boolean quiet) throws HeaderException {
		if (source.remaining() < 7) {
			if (!quiet) {
				throw HeaderException.create("too short header: " + source.remaining(), null);
			}
			return false;
		}
		int type = source.readByte();
		if (type != expectedType) {
			if (!quiet) {
				throw HeaderException.create(
					"expected header type " + Integer.toHexString(expectedType), null);
			}
			return false;
		}
		if (source.readByte() != 'v'
			|| source.readByte() != 'o'
			|| source.readByte() != 'r'
			|| source.readByte() != 'b'
			|| source.readByte() != 'i'
			|| source.readByte() != 's') {
			if (!quiet) {
				throw HeaderException.create("expected characters 'vorbis'", null);
			}
			return false;
		}
		return true;
	}

	/**
	 * Lead bytes 0x80 to 0xC1 are rejected, which rules out overlong forms of code points below
	 * 0x80; for example C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
	 */
	public static void decodeTwoByte(byte b1, byte b2, char[] dst, int dstOff) throws Utf8Exception {
		if (b1 < (byte) 0xC2 || isContinuationInvalid(b2)) {
			throw Utf8Exception.create();
		}
		dst[dstOff] = (char) (((b1 & 0x1F) << 6) | (b2 & 0x3F));
	}

	public static void checkState(boolean expression) {
		if (!expression) {
			throw new IllegalStateException();
		}
	}

	/**
	 * Decodes a three byte sequence, rejecting overlong encodings (E0 followed by less than A0)
	 * and surrogates (ED followed by A0 or more).
	 */
	public static void decodeThreeByte(byte b1, byte b2, byte b3, char[] dst, int dstOff) throws Utf8Exception {
		if ((!isContinuationInvalid(b2)
			&& !(b1 == (byte) 0xE0 && b2 < (byte) 0xA0)
			&& !(b1 == (byte) 0xED && b2 >= (byte) 0xA0)) && !isContinuationInvalid(b3)) {
			// For example E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
			dst[dstOff] = (char) (((b1 & 0xF) << 12) | ((b2 & 0x3F) << 6) | (b3 & 0x3F));
		} else {
			throw Utf8Exception.create();
		}
	}



	/**
	 * As with checkArgumentWithMessage, a non-String message makes the cast throw
	 * ClassCastException.
	 */
	public static void checkStateWithMessage(
	 boolean expression,
	 Object errorMessage) {
		if (!expression) {
			throw new IllegalStateException((String) errorMessage);
		}
	}
	public static void decodeFourByte(byte b1, byte b2, byte b3, byte b4, char[] dst, int dstOff) throws Utf8Exception {
		// Check that 1 <= plane <= 0x10.
		if (!isContinuationInvalid(b2)
			&& (((b1 << 28) + (b2 - (byte) 0x90)) >> 30) == 0
			&& !isContinuationInvalid(b3)
			&& !isContinuationInvalid(b4)) {
			// For example F0 9F 98 80 gives code point 0x1F600, written as the high surrogate
			// 0xD83D and the low surrogate 0xDE00, so dst needs room for two chars from dstOff.
			int codePoint = ((b1 & 0x07) << 18)
				| ((b2 & 0x3F) << 12)
				| ((b3 & 0x3F) << 6)
				| (b4 & 0x3F);
			dst[dstOff] = (char) ((codePoint >>> 10) + ('\uD800' - (0x10000 >>> 10)));
			dst[dstOff + 1] = (char) ((codePoint & 0x3FF) + '\uDC00');
		} else {
			throw Utf8Exception.create();
		}
	}

	/**
	 * Compared as signed values, continuation bytes 0x80 to 0xBF are -128 to -65, the lowest
	 * values, so every byte above -65, meaning 0x00 to 0x7F and 0xC0 to 0xFF, is not a
	 * continuation byte.
	 */
	public static boolean isContinuationInvalid(byte b) {
		return b > (byte) 0xBF;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable leaves as is; the RuntimeException
		// return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}

}
