/*
 * Parses an XML document and hands the cipher text of each xmlenc EncryptedData element to a
 * symmetric key handler. decrypt stores the pre-parsed EncryptedData and EncryptedKey
 * descriptions, the raw key bytes and a certificate, resets its cursors and flags, then runs the
 * parse. onElementStart tracks which encryption element the parser is inside. It starts the key
 * handler at each EncryptedData start tag, feeds it the data's CipherValue text, and finishes it
 * at the end tag. Markup outside encryption elements goes to the base class, text reaching onText
 * is written to the output, and the output is closed at document end.
 */
package CylaLor;

import java.util.Vector;

/* package */ class Decryptor extends XmlReaderBase
{
	/**
	 * One handler serves every EncryptedData in a parse: decryptEncryptedData starts it,
	 * appendKeyText feeds it and endEncryptedData finishes it, so the calls for one element must
	 * not interleave with another's.
	 */
	private SymmetricKeyHandler keyHandler = new SymmetricKeyHandler();

	private XmlEncryptionOutput output;
	private Vector encryptedDataList;
	private Vector encryptedKeyList;
	private ByteBuffer keyBytes;
	private Certificate2 certificate;

	/**
	 * Index of the last entry taken from each list, where -1 means none yet, so the in-order
	 * fallback starts at index 0.
	 */
	private int dataIndex;
	private int keyIndex;
	/**
	 * These flags show where the parser is, and onElementStart reads them to decide what to
	 * forward and what to stream.
	 */
	private boolean inEncryptedKey;
	private boolean inEncryptedData;
	private boolean inCipherValue;
	/**
	 * Filled by onText only at log level 3.
	 */
	private TextBuffer decryptedText = new TextBuffer();

	public Decryptor()
	{
		super(null, new Object());
	}

	public void decrypt(XmlEncryptionOutput output, Vector encryptedDataList, Vector encryptedKeyList, ByteBuffer keyBytes, Certificate2 certificate)
	{
		this.output = output;
		this.encryptedDataList = encryptedDataList;
		this.encryptedKeyList = encryptedKeyList;
		this.keyBytes = keyBytes;
		this.certificate = certificate;

		// decrypt is public and may run again on the same instance, so the cursors and flags are
		// reset here; otherwise a second run would resume from the first run's list positions.
		dataIndex = -1;
		keyIndex = -1;
		inEncryptedKey = false;
		inEncryptedData = false;
		inCipherValue = false;
		decryptedText.clear();

		logInfo("Starting to decrypt EncryptedData content.");
		parse();
		logInfo("EncryptedData content decrypted.");
		logDecryptedXml();
	}

	private void logDecryptedXml()
	{
		decryptedText.clear();
		logVerbose("Decrypted XML:"); 
		logVerbose(decryptedText.getText());
	}

	@Override
	protected void onElementStart(int type, String text, String prefix, String name, String localName)
	{
		// This is decided after the start-tag flags are set and before the end-tag flags are
		// cleared. That way the EncryptedKey and EncryptedData tags themselves, and everything
		// between them, are withheld from the base class.
		boolean addToDecryptedXML = false;
		if(type == 1)
		{
			if(isElement(localName, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#"))
				inEncryptedKey = true;
			if(isElement(localName, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#"))
			{
				inEncryptedData = true;
				logInfo("Found EncryptedData element start tag, starting to decrypt.");
				decryptEncryptedData();
			}
			if(isElement(localName, "CipherValue", "http://www.w3.org/2001/04/xmlenc#"))
			{
				// A CipherValue inside an EncryptedKey nested in the EncryptedData holds the
				// wrapped key. Only the data's own CipherValue is streamed to the key handler.
				if(inEncryptedData && !inEncryptedKey)
					inCipherValue = true;
			}
		}

		if(type == 0 && inCipherValue)
		{
			// The text may arrive in several pieces, and each piece is passed on as it comes.
			appendKeyText(text);
		}

		if(!inEncryptedKey && !inEncryptedData)
			addToDecryptedXML = true;


		if(type == 2)
		{
			if(isElement(localName, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#"))
				inEncryptedKey = false;
			if(isElement(localName, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#"))
			{
				inEncryptedData = false;
				endEncryptedData();
				logInfo("Found EncryptedData element end tag, decrypt succeeded.");
			}
			if(isElement(localName, "CipherValue", "http://www.w3.org/2001/04/xmlenc#"))
			{
				if(inEncryptedData && !inEncryptedKey)
					inCipherValue = false;
			}
		}

		if(addToDecryptedXML)
			super.onElementStart(type, text, prefix, name, localName);
	}

	/**
	 * This runs at the EncryptedData start tag, while its Id attribute is still readable. It
	 * matches the pre-parsed description and its EncryptedKey, reports the algorithm, key name and
	 * type to the output, then starts the key handler. The key is either the given key bytes or a
	 * key unwrapped by RSA with the certificate.
	 */
	private void decryptEncryptedData()
	{
		// Read attribute from start tag
		EncryptedDataElement encryptedData = findEncryptedData(attributeValue("Id"));
		EncryptedDataElement encryptedKey = findEncryptedKey(encryptedData.encryptionId.getText());
		String encryptionAlgorithm = encryptionAlgorithmName(encryptedData.encryptionAlgorithm.getText());
		TextBuffer digestMethodAlgorithm = new TextBuffer();
		if(encryptedKey != null)
			digestAlgorithmName(encryptedKey.digestAlgorithm.getText(), digestMethodAlgorithm);

		logInfo(format("Algorithm: {0}", encryptionAlgorithm));
		logInfo(format("DigestMethod Algorithm: {0}", digestMethodAlgorithm.getText()));

		output.setAlgorithm(encryptionAlgorithm);

		// The key name comes from the EncryptedKey when there is one, and otherwise from the
		// data's own KeyInfo, but only if that name is non-empty.
		if(encryptedKey != null)
			output.setKeyName(encryptedKey.keyInfo.keyName.getText());
		else if(encryptedData.keyInfo.keyName.length() > 0)
			output.setKeyName(encryptedData.keyInfo.keyName.getText());

		output.fireEncryptedDataInfo(encryptedData.encryptionId.getText(), typeCode(encryptedData.type.getText()), encryptedData.mimeType.getText());

		// Just to indicate if SymmetricKey is from direct string or from RSA decryption
		if(encryptedKey == null) //simple case, direct symmetric
		{
			keyHandler.start(this, keyBytes, encryptionAlgorithm);
		}
		else
		{
			ByteBuffer key = new ByteBuffer();
			RsaKeyCipher rsaKeyCipher = null;
			ByteBuffer encryptedKeyBuffer = new ByteBuffer();
			encryptedKeyBuffer.setText(encryptedKey.cipherValue.getText());
			encryptedKeyBuffer.decodeBase64();
			boolean useOaep = false;
			// OAEP is used for either the xmlenc rsa-oaep-mgf1p or the xmlenc11 rsa-oaep URI, and
			// PKCS#1 v1.5 padding for any other value.
			if(compareText("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", encryptedKey.encryptionAlgorithm.getText()) == 0 ||
				compareText("http://www.w3.org/2009/xmlenc11#rsa-oaep", encryptedKey.encryptionAlgorithm.getText()) == 0)
			{
				useOaep = true;
				logInfo("Using OAEP.");
			}

			rsaKeyCipher = new RsaKeyCipher(null, new Object());
			logInfo("Starting to decrypt SymmetricKey using input Cert. Algorithm: RSA.");
			rsaKeyCipher.setUseOaep(useOaep);
			if(useOaep)
			{
				TextBuffer mgf1AlgorithmBuf = new TextBuffer();
				mgfAlgorithmName(encryptedKey.mgfAlgorithm.getText(), mgf1AlgorithmBuf);
				// When the EncryptedKey names no MGF, or one that maps to nothing, the mgf1sha1
				// name is used instead.
				if(mgf1AlgorithmBuf.length() == 0)
					mgfAlgorithmName("http://www.w3.org/2009/xmlenc11#mgf1sha1", mgf1AlgorithmBuf);
				rsaKeyCipher.setMgfAlgorithm(mgf1AlgorithmBuf.getText());

				if(encryptedKey.oaepParams.length() > 0)
				{
					TextBuffer oaepParamsBuf = new TextBuffer();
					TextBuffer tmpBuf = new TextBuffer();
					oaepParamsBuf.append(encryptedKey.oaepParams.getText());
					// OAEPparams arrive Base64-encoded, so they are decoded to bytes and turned
					// into text before reaching the cipher.
					oaepParamsBuf.decodeBase64();
					EncodingUtil.bytesToText(oaepParamsBuf.getBytes(), oaepParamsBuf.length(), tmpBuf);
					rsaKeyCipher.setOaepParams(tmpBuf.getText());
				}
			}

			rsaKeyCipher.setInput(encryptedKeyBuffer.getBytes());
			TextBuffer tmpDigestBuffer = new TextBuffer();
			// SHA1 is the fallback when no DigestMethod was given or it mapped to nothing.
			if(digestMethodAlgorithm.length() > 0)
				tmpDigestBuffer.append(digestMethodAlgorithm.getText());
			else
				tmpDigestBuffer.set("SHA1");
			rsaKeyCipher.setHashAlgorithm(hashAlgorithmId(tmpDigestBuffer.getText()));

			rsaKeyCipher.setCertificate(certificate);
			rsaKeyCipher.decrypt();
			key.setBytes(rsaKeyCipher.getOutput());

			logInfo("SymmetricKey decrypted.");

			keyHandler.start(this, key, encryptionAlgorithm);
		}
	}

	private void endEncryptedData()
	{
		keyHandler.finish();
	}

	private void appendKeyText(String text)
	{
		keyHandler.update(text);
	}

	/**
	 * An Id match wins and moves dataIndex to that position. With an empty Id, or an Id that is
	 * not found, the next entry after dataIndex is taken. For example, with three entries and no
	 * Ids, successive calls return entries 0, 1 and 2, then null.
	 */
	private EncryptedDataElement findEncryptedData(String refId)
	{
		EncryptedDataElement data = null;
		for(int x = 0; x < encryptedDataList.size(); x++)
		{
			data = (EncryptedDataElement)encryptedDataList.get(x);
			if(textLength(refId) > 0)
			{
				if( compareText(refId, data.encryptionId.getText()) == 0)
				{
					dataIndex = x;
					return data;
				}
			}
		}

		// If nothing found, then use next one since they are in order only if URI missing
		if( (dataIndex + 1) < encryptedDataList.size() )
		{
			dataIndex++;
			return (EncryptedDataElement)encryptedDataList.get(dataIndex);
		}
		return null;
	}

	/**
	 * An empty Id takes the next key in list order. Otherwise the first key whose ReferenceList
	 * contains the Id is returned, and null if none has it.
	 */
	private  EncryptedDataElement  findEncryptedKey(String refId)
	{
		if( textLength(refId) == 0 )
		{
			if( (keyIndex + 1) < encryptedKeyList.size() )
			{
				keyIndex++;
				return (EncryptedDataElement)encryptedKeyList.get(keyIndex);
			}
			return null;
		}

		EncryptedDataElement key = null;
		for(int x = 0; x < encryptedKeyList.size(); x++)
		{
			key = (EncryptedDataElement)encryptedKeyList.get(x);
			if(key.dataReferences.indexOf(refId) != -1)
				return key;
		}
		return null;
	}

	@Override
	protected void onDocumentEnd()
	{
		super.onDocumentEnd();
		// The base handler finishes first, then the output is closed.
		output.finishOutput();
	}

	@Override
	protected void onText(int type, String text) 
	{
		// The decrypted text is kept only at log level 3. The text goes to the output regardless.
		if( getLogger() != null && getLogger().getLogLevel() == 3)
			decryptedText.append(text);

		output.writeOutput(type, text);
	}
}
