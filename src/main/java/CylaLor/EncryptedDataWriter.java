/*
 * Rewrites an XML document during parsing, replacing each element named in the element specs, or
 * only its content, with an EncryptedData element. encrypt joins the spec names into a target list
 * and starts the parse, and the parser then calls startElement for each token. On a matching start
 * tag, buildEncryptedKey writes the EncryptedData start tag and starts contentEncryptor; tokens to
 * hide are streamed into it, and the closing end tag triggers finishEncryptedData. encryptedFlags
 * records which specs were encrypted, so verifyAllEncrypted can reject any spec that was never
 * met.
 */
package CylaLor;

import java.util.Vector;

class EncryptedDataWriter extends XmlEncryptionOutput {
	
	/* Fields for encrypted element generation. */
	private XmlEncryptionOutput settings;
	private Vector elements;
	private ByteBuffer symmetricKey;
	private Certificate2 recipientCert;
	private IntList encryptedKeyNames;
	private IntList keyRefNames;
	/**
	 * One entry per spec in elements: 0 until that spec's element has been fully encrypted, then
	 * 1.
	 */
	private IntList encryptedFlags;
	/**
	 * Index into elements of the spec being encrypted, or -1 outside an encrypted region or when
	 * the match has no spec.
	 */
	private int currentIndex;
	private boolean inEncryptedElement;
	/**
	 * 0 encrypts the whole element, tags included; 1 encrypts only its content and writes its own
	 * tags as plain text.
	 */
	private int encryptionType;
	/**
	 * Comma-separated names of matched elements closed since the current EncryptedData began,
	 * compared with the spec's name list by allElementsMatched.
	 */
	private StringBuffer encryptedElementNames;
	private Encryptor contentEncryptor;
	private EncryptedDataElement encryptedDataTemplate;
	/**
	 * Copy of written text, kept only when the output mode is 3, then logged and cleared by
	 * logOutput.
	 */
	private StringBuffer outputBuffer;
	private StringBuffer digestMethodBuffer;
	private StringBuffer mgfDigestBuffer;
	private StringBuffer oaepParamsBuffer;
	
	public EncryptedDataWriter() {
		super(null, new Object());
		
		this.encryptedFlags = new IntList();
		this.encryptedElementNames = new StringBuffer();
		
		this.contentEncryptor = new Encryptor();
		this.encryptedDataTemplate = new EncryptedDataElement();
		
		this.outputBuffer = new StringBuffer();
		this.digestMethodBuffer = new StringBuffer();
		this.mgfDigestBuffer = new StringBuffer();
		this.oaepParamsBuffer = new StringBuffer();
	}
	
	/* Generates encrypted data from the input file into output file using the
	 * given settings. */
	public void encrypt(
		XmlEncryptionOutput settings, Vector elements, ByteBuffer key, 
		Certificate2 recipientCert, IntList encryptedKeyNames, IntList keyRefs) {

		logInfo("Starting to generate EncryptedData content.");
		logInfo(formatMessage("Output file path: {0}.", getOutputFile()));
		this.settings = settings;
		this.elements = elements;
		this.symmetricKey = key;
		this.recipientCert = recipientCert;
		// Both caller lists are cleared here and filled by buildEncryptedKey only when
		// EncryptedKeyRef is set, so they return this run's EncryptedKey texts and refs paired by
		// position.
		keyRefs.clear();
		this.keyRefNames = keyRefs;
		this.encryptedKeyNames = encryptedKeyNames;
		encryptedKeyNames.clear();
		this.currentIndex = -1;
		this.inEncryptedElement = false;
		this.encryptionType = -1;

		int j;
		int n = this.elements.size();
		this.encryptedFlags.clear();
		this.encryptedFlags.setSize(n);
		this.encryptedElementNames.clear();
		this.outputBuffer.clear();
		for (j = 0; j < this.encryptedFlags.size(); ++j) {
			this.encryptedFlags.setInt(j, 0);
		}
		StringBuffer xmlElementName = new StringBuffer();
		for (int i = 0; i < this.elements.size(); i++) {
			XmlElementSpec element = (XmlElementSpec) this.elements.get(i);
			if (xmlElementName.length() > 0) {
				xmlElementName.append(",");
			}
			xmlElementName.append(element.getXmlElement());
		}
		// With no specs the target is the root "/". A match there has no spec index, so
		// currentIndex stays -1 and the type falls back to 0.
		if (this.elements.size() == 0) {
			xmlElementName.append("/");
		}

		this.setTargetElements(xmlElementName.getText());

		this.setReadMode(2);

		this.reportProgress(0, 0);

		this.parse();

		this.reportProgress(100, 0);

		logInfo("EncryptedData content generated.");
		logOutput();
	}
	
	private void logOutput() {
		logDebug("EncryptedData XML:");
		logDebug(this.outputBuffer.getText());
		this.outputBuffer.clear();
	}
	
	/**
	 * A spec's name may be a comma-separated list; the result is the first spec index with any
	 * name equal under compareNames, or -1. E.g. specs "a,b" and "c" with name "b" give 0.
	 */
	private int findXmlElementIndex(String xmlElementName) {
		for (int i = 0; i < this.elements.size(); i++) {
			XmlElementSpec element = (XmlElementSpec) this.elements.get(i);
			IntList names = new IntList();
			split(element.getXmlElement(), ",", names);
			for (int j = 0; j < names.size(); j++) {
				if (compareNames(names.get(j), xmlElementName) == 0) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Called once per token, with eventType 1 for a start tag and 2 for an end tag. It decides, in
	 * this order, whether the token opens an encrypted region, goes to the encryptor, closes the
	 * region, or passes through. That order sets where the EncryptedData tags land relative to the
	 * element's own tags.
	 */
	@Override
	protected void startElement(int eventType, String xmlText, String xmlPrefix, String xmlLocalName, String xmlNamespace) {
		
		// Progress counts the UTF-8 bytes of each token.
		addProgress(Base64Codec.toUtf8Bytes(xmlText).length, 0);
		ElementContext elementContext = this.currentContext();
		boolean searchingElement = false;
		int xmlElementIndex = -1;
		int encType = 0;
		String xmlElementName = null;

		if (elementContext == null) {
			searchingElement = false;
		} else {
			searchingElement = elementContext.isMatched();
		}
		if (searchingElement) {
			xmlElementName = this.currentElementName();
			xmlElementIndex = this.findXmlElementIndex(xmlElementName);
		}
		if (xmlElementIndex != -1) {
			XmlElementSpec currentElement = (XmlElementSpec) this.elements.get(xmlElementIndex);
			encType = currentElement.getEncryptionType();
		}

		boolean startTagWritten = false;
		if (eventType == 1 && searchingElement) {
			// Encryption of the whole element or element content is starting.
			if (!this.inEncryptedElement) {
				// Encryption of element or content starting for the
				// first time.
				this.inEncryptedElement = true;
				this.currentIndex = xmlElementIndex;
				// Save the encryption type.
				this.encryptionType = encType;
				// In content mode (type 1) the element's own start tag is written before
				// buildEncryptedKey writes the EncryptedData start tag, so EncryptedData sits
				// inside the element. startTagWritten keeps the pass-through at the end from
				// writing the tag twice.
				if (this.encryptionType == 1) {
					startTagWritten = true;
					super.startElement(eventType, xmlText, xmlPrefix, xmlLocalName, xmlNamespace);
				} else {
					startTagWritten = false;
				}
				logInfo(formatMessage("Current XML element matches encrypted data, XML element: {0}.", xmlElementName));
				this.buildEncryptedKey();
			} else {
				// Encryption of element/content is already going on.
				// Only one element name in nested EncryptedData.
				if (this.currentIndex != xmlElementIndex) {
					throw new CryptoException(
						610,
						"Invalid encrypted data.");
				}
			}
		}
		boolean tokenEncrypted = false;
		if (this.inEncryptedElement) {
			// In type 0 the element's own start tag reaches this point after buildEncryptedKey has
			// written the EncryptedData start tag, so the tag ends up encrypted inside it.
			if (this.encryptionType == 0) {
				// Every token, tags included, goes to the encryptor.
				tokenEncrypted = true;
			} else {
				if (this.encryptionType == 1) {
					// Start and end tags of matched elements are written as they are.
					tokenEncrypted = !(searchingElement
						&& (eventType == 1 || eventType == 2));
				}
			}
			if (tokenEncrypted) {
				this.updateEncryptor(xmlText);
			}
		}
		// In content mode this runs before the pass-through at the end, so the EncryptedData end
		// tag is written before the element's own end tag.
		if (eventType == 2 && searchingElement) {
			if (this.encryptedElementNames.length() > 0) {
				this.encryptedElementNames.append(",");
			}
			this.encryptedElementNames.append(xmlElementName);
			/*
			 * Check whether all names listed for the current element have
			 * been closed.
			 */
			if (this.allElementsMatched()) {
				this.encryptedElementNames.clear();
				/*
				 * Save the index of element that succeeded.
				 */
				if (this.currentIndex != -1) {
					this.encryptedFlags.setInt(this.currentIndex, 1);
				}
				// In type 0 the element's end tag was already given to the encryptor above, so it
				// lies inside the ciphertext before this closes the EncryptedData.
				this.finishEncryptedData();
				logInfo(formatMessage("XML element \"{0}\" encrypted data generated.", xmlElementName));
				this.currentIndex = -1;
				this.inEncryptedElement = false;
			}
		}
		// Tokens sent to the encryptor are not written in plain text, and a content-mode start tag
		// already written is not written twice.
		if (!tokenEncrypted && !startTagWritten) {
			super.startElement(eventType, xmlText, xmlPrefix, xmlLocalName, xmlNamespace);
		}
	}
	
	/*
	 * Generates a new key.
	 */
	private void generateKey(String encryptionMethod, ByteBuffer key) {
		// Key size follows the method name: 3DES or AES128 give 128 bits, DES 64, AES192 192, and
		// any other name 256. E.g. AES192 fills key with 192 / 8 = 24 random bytes.
		int keysize = 0;
		if (textMatches(encryptionMethod, "3DES") || textMatches(encryptionMethod, "AES128")) {
			keysize = 128;
		} else if (textMatches(encryptionMethod, "DES")) {
			keysize = 64;
		} else if (textMatches(encryptionMethod, "AES192")) {
			keysize = 192;
		} else {
			keysize = 256;
		}
		int nBlockSize = keysize / 8;
		StringBuffer keyString = new StringBuffer();
		key.clear();
		EncodingUtil.fillRandom(keyString, nBlockSize);
		key.assign(keyString.getBytes(), keyString.length());
	}
	
	/**
	 * Picks the content key, wraps it with RSA when a recipient certificate is set, and writes the
	 * EncryptedData start tag before starting contentEncryptor with that key. A non-empty
	 * SymmetricKey is used as is. Without one, a random key is generated only if RecipientCert is
	 * set, and having neither throws 612.
	 */
	private void buildEncryptedKey() {
		XmlElementSpec currentElement = null;
		if (this.currentIndex != -1) {
			currentElement = (XmlElementSpec) this.elements.get(this.currentIndex);
		}

		String encryptionMethod = this.settings.getEncryptionAlgorithm();

		StringBuffer encryptedKeyBuilder = new StringBuffer();

		/*
		 * Reset the template instance before use.
		 */
		this.encryptedDataTemplate.reset();

		if (this.currentIndex == -1) {
			this.encryptedDataTemplate.encryptionId.setText("");
		} else {
			this.encryptedDataTemplate.encryptionId.setText(currentElement.getId());
			this.encryptedDataTemplate.mimeType.setText(currentElement.getMimeType());
		}

		ByteBuffer cek = null;
		ByteBuffer tmpKey = new ByteBuffer();
		if (this.symmetricKey.length() > 0) {
			cek = this.symmetricKey;
		} else {
			if (this.recipientCert != null) {
				logInfo("SymmetricKey is empty, generating SymmetricKey using random bytes.");
				this.generateKey(encryptionMethod, tmpKey);
				cek = tmpKey;
			}
		}
		if (this.recipientCert != null) {
			logInfo("Starting to encrypt SymmetricKey using RecipientCert.");
			logInfo(formatMessage("Algorithm: RSA. Using OAEP: ",
				this.settings.isUseOAEP() ? "True" : "False"));
			StringBuffer cipherValue = new StringBuffer();
			RsaKeyCipher cipher = new RsaKeyCipher(null, new Object());
			cipher.setCertificate(this.recipientCert);
			cipher.setUseOAEP(this.settings.isUseOAEP());
			cipher.setInputData(cek.getBytes());
			
			// An empty setting falls back to SHA1, for the MGF here and for the OAEP hash just
			// below.
			if (this.mgfDigestBuffer.length() > 0) {
				cipher.setMgfHash(this.mgfDigestBuffer.getText());
			} else {
				cipher.setMgfHash("SHA1");
			}

			if (this.digestMethodBuffer.length() > 0) {
				cipher.setHashAlgorithm(getHashAlgorithm(this.digestMethodBuffer.getText()));
			} else {
				cipher.setHashAlgorithm(getHashAlgorithm("SHA1"));
			}

			if (this.oaepParamsBuffer.length() > 0) {
				cipher.setOaepParams(this.oaepParamsBuffer.getText());
			}

			cipher.encrypt();
			ByteBuffer cipherBytes = new ByteBuffer();
			cipherBytes.setBytes(cipher.getOutputData());
			cipherValue.setText(Base64Codec.normalize(Base64Codec.encode(
				cipherBytes.getBytes(), false)));
			logInfo("SymmetricKey encrypted.");
			logDebug(formatMessage("Cipher value: ", cipherValue.getText()));
			// generate an EncryptedKey element
			EncryptedDataElement enckey = new EncryptedDataElement();
			enckey.isEncryptedKey = true;
			if (textLength(this.settings.getKeyName()) > 0) {
				enckey.keyInfo.keyName.setText(this.settings.getKeyName());
			}
			if (this.currentIndex != -1) {
				if (textLength(currentElement.getId()) > 0) {
					enckey.dataReferences.add(currentElement.getId());
				}
			}
			enckey.encryptionAlgorithm.setText(this.settings.isUseOAEP() 
				? "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"
				: "http://www.w3.org/2001/04/xmlenc#rsa-1_5");
			if (this.digestMethodBuffer.length() > 0) {
				StringBuffer tmpString = new StringBuffer();
				this.getDigestMethodUri(this.digestMethodBuffer.getText(), tmpString);
				enckey.digestAlgorithm.setText(tmpString.getText());
			}
			if (this.mgfDigestBuffer.length() > 0) {
				StringBuffer tmpString = new StringBuffer();
				this.getMgfUri(this.mgfDigestBuffer.getText(), tmpString);
				enckey.mgfAlgorithm.setText(tmpString.getText());
			}
			if (this.oaepParamsBuffer.length() > 0) {
				StringBuffer tmpString = new StringBuffer();
				EncodingUtil.decode(this.oaepParamsBuffer.getText(), tmpString);
				enckey.oaepParams.clear();
				enckey.oaepParams.setBytes(tmpString.getBytes(), tmpString.length());
			}
			enckey.cipherValue.setText(cipherValue.getText());
			enckey.appendTo(encryptedKeyBuilder);
			logInfo("EncryptedKey element generated.");
			logDebug(formatMessage("EncryptedKey element: ", encryptedKeyBuilder.getText()));
			// Without an EncryptedKeyRef the EncryptedKey is embedded in the EncryptedData
			// KeyInfo; with one it is handed back through encryptedKeyNames, paired by position
			// with the ref in keyRefNames.
			if (textLength(this.settings.getEncryptedKeyRef()) == 0) {
				this.encryptedDataTemplate.keyInfo.encryptedKey.setText(encryptedKeyBuilder
					.getText());
			} else {
				this.encryptedKeyNames.add(encryptedKeyBuilder.getText());
				this.keyRefNames.add(this.settings.getEncryptedKeyRef());
			}
		} else {
			if (this.symmetricKey.length() == 0) {
				throw new CryptoException(
					612,
					"SymmetricKey or RecipientCert must be set.");
			}
			cek = this.symmetricKey;
			if (textLength(this.settings.getKeyName()) > 0) {
				this.encryptedDataTemplate.keyInfo.keyName.setText(this.settings.getKeyName());
			}
		}
		setAlgorithmUri(encryptionMethod,
			this.encryptedDataTemplate.encryptionAlgorithm);
		setEncryptionType(this.encryptionType,
			this.encryptedDataTemplate.type);

		this.encryptedDataTemplate.isEncryptedKey = false;
		StringBuffer startTag = new StringBuffer();
		this.encryptedDataTemplate.appendStartTag(startTag);
		// The EncryptedData start tag is written before the encryptor is started and receives its
		// first token.
		writeText(0, startTag.getText());
		contentEncryptor.start(this, cek, encryptionMethod);

	}
	
	private void updateEncryptor(String xmlTokenName) {
		this.contentEncryptor.update(xmlTokenName);
	}
	
	/**
	 * Called once per EncryptedData, when allElementsMatched reports that every listed name has
	 * closed; the encryptor is finished before the end tag is written.
	 */
	private void finishEncryptedData() {
		StringBuffer endTag = new StringBuffer();
		/*
		 * It is time to finish up the encryption process.
		 */
		this.contentEncryptor.finish();
		this.encryptedDataTemplate.appendEndTag(endTag);
		writeText(0, endTag.getText());
	}
	
	/**
	 * True when the names closed since the region began cover every name in the spec's comma list,
	 * checked by count and then by membership. For spec "a,b": after "a" closes, counts 1 and 2
	 * differ, so false; after "a,b", both flags are set, so true. "a,a" has the right count but
	 * leaves b unflagged, so false. Root selection or no spec index ends the region at the first
	 * matched end tag.
	 */
	private boolean allElementsMatched() {
		boolean allChecked = false;

		if (this.encryptedElementNames.matches("/") || this.currentIndex == -1) {
			// Root selection, or no current element.
			return true;
		}
		IntList encryptionTag = new IntList();
		IntList targetTag = new IntList();
		IntList flags = new IntList();
		allChecked = true;
		XmlElementSpec currentElement = (XmlElementSpec) this.elements.get(this.currentIndex);
		this.split(this.encryptedElementNames.getText(), ",", encryptionTag);
		this.split(currentElement.getXmlElement(), ",", targetTag);
		if (targetTag.size() != encryptionTag.size()) {
			return false;
		}
		flags.setSize(targetTag.size());
		for (int j = 0; j < flags.size(); ++j) {
			flags.setInt(j, 0);
		}
		for (int i = 0; i < encryptionTag.size(); i++) {
			int targetIndex = targetTag.indexOf(encryptionTag.get(i));
			if (targetIndex != -1) {
				flags.setInt(targetIndex, 1);
			}
		}
		for (int i = 0; i < flags.size(); i++) {
			if (flags.getInt(i) == 0) {
				allChecked = false;
				break;
			}
		}
		return allChecked;
	}
	
	/**
	 * Throws 610 naming the first spec whose flag is still 0; the base check runs only when all
	 * are set.
	 */
	@Override
	protected void verifyAllEncrypted() {
		for (int i = 0; i < this.encryptedFlags.size(); i++) {
			if (this.encryptedFlags.getInt(i) == 0) {
				XmlElementSpec element = (XmlElementSpec) this.elements.get(i);
				throw new CryptoException(
					610, 
					formatMessage("Failed to encrypt data: Cannot find XMLElement: \"{0}\".", 
					element.getXmlElement()));
			}
		}
		super.verifyAllEncrypted();
	}
	
	/* Writes text to the output file. */
	@Override
	protected void writeText(int xmlEventType, String xmlText) {
		// Every write still reaches the base class; mode 3 additionally keeps a copy for
		// logOutput.
		if (this.getOutput() != null && this.getOutput().getMode() 
			== 3) {
			this.outputBuffer.append(xmlText);
		}
		super.writeText(xmlEventType, xmlText);
	}
	
	/**
	 * Read by buildEncryptedKey for each EncryptedKey, so it must be set before encrypt; an empty
	 * value means SHA1.
	 */
	public void setOaepDigestMethod(String digestUrl) {
		this.digestMethodBuffer.setText(digestUrl);
	}
	
	public void setMgfDigestMethod(String digestUrl) {
		this.mgfDigestBuffer.setText(digestUrl);
	}
	
	/**
	 * The raw text goes to the RSA cipher, while the EncryptedKey element stores it after
	 * EncodingUtil.decode; an empty value adds no OAEP parameters.
	 */
	public void setOaepParams(String oaepParams) {
		this.oaepParamsBuffer.setText(oaepParams);
	}
}
