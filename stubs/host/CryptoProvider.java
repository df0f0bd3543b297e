// Host stand-in: the "Crypto" provider's SHA1PRNG that Android gave up to 6 and SDK 35 lacks.
// AesCipher seeds it with its key string and draws the AES key from it, so the stream is
// deterministic from the seed: SHA-1 over seed + block counter.
package host;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.util.Arrays;

public final class CryptoProvider extends Provider {
	public CryptoProvider() {
		super("Crypto", "1.0", "SHA1PRNG from the seed (host stand-in)");
		put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
	}

	public static void install() {
		if (Security.getProvider("Crypto") == null) {
			Security.addProvider(new CryptoProvider());
		}
	}

	public static final class Sha1Prng extends SecureRandomSpi {
		private byte[] seed = new byte[0];
		private long block;

		/**
		 * The stream is a fixed function of the seed, unlike the real SHA1PRNG, which mixes in
		 * system entropy.
		 */
		protected void engineSetSeed(byte[] more) {
			seed = Arrays.copyOf(seed, seed.length + more.length);
			System.arraycopy(more, 0, seed, seed.length - more.length, more.length);
		}

		protected void engineNextBytes(byte[] out) {
			try {
				MessageDigest sha = MessageDigest.getInstance("SHA-1");
				for (int i = 0; i < out.length; i += 20) {
					sha.update(seed);
					byte[] digest = sha.digest(ByteBuffer.allocate(8).putLong(block++).array());
					System.arraycopy(digest, 0, out, i, Math.min(20, out.length - i));
				}
			}
			catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		protected byte[] engineGenerateSeed(int len) {
			byte[] out = new byte[len];
			engineNextBytes(out);
			return out;
		}
	}
}
