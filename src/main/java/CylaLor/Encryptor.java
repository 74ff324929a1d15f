/*
 * Encrypts streamed Base64 content with AES (optionally GCM), DES or 3DES and emits the IV
 * followed by the cipher text as Base64. start picks the cipher and key size from the algorithm
 * name, makes a random IV and places it at the head of a byte buffer. Each update decodes its
 * Base64 input and encrypts it, and finish flushes the cipher. processBytes encodes only whole
 * 3-byte groups until the final call. It sends each piece as text to the data handler, or keeps it
 * in pendingOutput when there is none.
 */
package CylaLor;

/* package */ class Encryptor extends CryptoBase
{
	private XmlReaderBase dataHandler;

	private DesCipher desCipher;
	private AesCipher aesCipher;
	private TripleDesCipher tripleDesCipher;

	/**
	 * Cipher bytes not yet Base64-encoded, beginning with the IV.
	 */
	private ByteBuffer inputBuffer = new ByteBuffer();
	private TextBuffer encryptedOutput = new TextBuffer();
	private TextBuffer pendingOutput = new TextBuffer();

	public Encryptor()
	{
		super(null, new Object());
	}

	public void start(XmlReaderBase dataHandler, ByteBuffer encryptionKey, String encryptionAlgorithm)
	{
		TextBuffer newIv = new TextBuffer();

		this.dataHandler = dataHandler;

		// This must come before generateIv and the cipher choice, because isAes and isGcm read
		// this field.
		algorithm.set(encryptionAlgorithm);

		generateIv(encryptionAlgorithm, newIv);

		pendingOutput.clear();
		encryptedOutput.clear();

		if( dataHandler != null )
			setLogger(dataHandler.getLogger());

		logInfo("Starting to encrypt data.");
		logInfo(format("Algorithm: {0}.", encryptionAlgorithm));
		if(isAes())
		{
			aesCipher = new AesCipher(null, new Object());
			// The key size is 128 unless the name contains AES192 or AES256.
			int keyLength = 128;
			if(textContains(algorithm.getText(), "AES192"))
				keyLength = 192;
			if(textContains(algorithm.getText(), "AES256"))
				keyLength = 256;
			aesCipher.setKeySize(keyLength);
			aesCipher.setKey(encryptionKey.getBytes());
			
			aesCipher.setIv(newIv.getBytes());
			
			if(isGcm())
			{
				aesCipher.setAeadMode(true);
				aesCipher.setTagLength(128);
				aesCipher.setMode(6);
			}
		}
		else
		{
			// Any non-AES name other than exactly "DES" is handled as 3DES.
			if(textEquals(algorithm.getText(), "DES"))
			{
				if(FipsSettings.fipsMode)
					throw new CryptoException("DES is not supported in FIPS compliant mode.");
				desCipher = new DesCipher(null, new Object());
				desCipher.setKey(encryptionKey.getBytes());
				desCipher.setIv(newIv.getBytes());
			}
			else
			{
				if(!FipsProvider.isTripleDesAllowed())
					throw new CryptoException("3DES is not supported in FIPS compliant mode.");
				tripleDesCipher = new TripleDesCipher(null, new Object());
				tripleDesCipher.setKey(encryptionKey.getBytes());
				tripleDesCipher.setIv(newIv.getBytes());
			}
		}
		// The IV is written in front of the cipher text
		inputBuffer.copyFrom(newIv.getBytes(), newIv.length());
	}

	@Override
	public void update(String encryptedContent)
	{
		processBytes(Base64Codec.decode(encryptedContent), false);
	}

	@Override
	public void finish()
	{
		processBytes(emptyBytes, true);
		logInfo("Encrypting finished.");
		logVerbose(format("Encrypt result: {0}", encryptedOutput.getText()));
		encryptedOutput.clear();
	}

	private void processBytes(byte [] bytesToEncrypt, boolean isFinal)
	{
		byte [] partialEncryptedOutput = null;
		if(isAes())
		{
			partialEncryptedOutput = aesCipher.encrypt(bytesToEncrypt, isFinal);
		}
		else
		{
			if(textEquals(algorithm.getText(), "DES"))
			{
				if(FipsSettings.fipsMode)
					throw new CryptoException("DES is not supported in FIPS compliant mode.");
				partialEncryptedOutput = desCipher.encrypt(bytesToEncrypt, isFinal);
			}
			else
			{
				if(!FipsProvider.isTripleDesAllowed())
					throw new CryptoException("3DES is not supported in FIPS compliant mode.");
				partialEncryptedOutput = tripleDesCipher.encrypt(bytesToEncrypt, isFinal);
			}
		}

		if(partialEncryptedOutput.length > 0)
		{
			inputBuffer.append(partialEncryptedOutput);

			// Only whole 3-byte groups are Base64 encoded until the final call
			int numOfBytesToBeEncoded = inputBuffer.length() / 3 * 3;
			TextBuffer encryptedData = new TextBuffer();
			ByteBuffer tmpBuffer = new ByteBuffer();

			if(isFinal)
				numOfBytesToBeEncoded = inputBuffer.length();
			tmpBuffer.copyFrom(inputBuffer.getBytes(), numOfBytesToBeEncoded);
			encryptedData.set(Base64Codec.bytesToString(Base64Codec.encode(tmpBuffer.getBytes(), false)));

			// The encoded bytes are removed and any leftover bytes stay for the next call.
			discard(inputBuffer, numOfBytesToBeEncoded);

			appendOutput(encryptedData.getText());

			if( dataHandler != null )
				dataHandler.onText(0, encryptedData.getText());
			else
				pendingOutput.append(encryptedData.getText());
		}
	}

	private void appendOutput(String encryptedContent)
	{
		// Output is kept only at log level 3, for the verbose log in finish.
		if( getLogger() != null && getLogger().getLogLevel() == 3)
		{
			encryptedOutput.append(encryptedContent);
		}
	}

	private void generateIv(String encryptionAlgorithm, TextBuffer newIv)
	{
		// The IV is 16 bytes for AES and 8 bytes for DES or 3DES. GCM is checked last and
		// overrides AES's 16 with 12 bytes.
		int ivLength = 0;
		if(isAes())
			ivLength = 128;
		if(textEquals(encryptionAlgorithm, "DES") || textEquals(encryptionAlgorithm, "3DES"))
			ivLength = 64;
		if(isGcm())
			ivLength = 96;
		
		int ivBytes = ivLength / 8;
		
		newIv.clear();
		EncodingUtil.fillRandom(newIv, ivBytes);
	}
}
