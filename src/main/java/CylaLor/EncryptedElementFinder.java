/*
 * Collects the markup of every xmlenc EncryptedData and EncryptedKey element during one parse,
 * rebuilt by appending each token's text to a buffer from start tag to end tag. Text directly
 * inside a CipherValue of an EncryptedData is left out, while an EncryptedKey keeps its
 * CipherValue text. An EncryptedKey nested in an EncryptedData is recorded on its own and also
 * stays in the data text. findEncryptedElements runs the parse and copies the results into the
 * caller's lists.
 */
package CylaLor;

class EncryptedElementFinder extends XmlReaderBase {
	
	/* Fields for searching encrypted elements. */
	private IntList encryptedDataTexts;
	private IntList encryptedKeyTexts;
	private StringBuffer dataBuffer;
	private StringBuffer keyBuffer;
	private boolean insideEncryptedData;
	private boolean insideEncryptedKey;
	
	public EncryptedElementFinder() {
		super(null, new Object());
		this.encryptedDataTexts = new IntList();
		this.encryptedKeyTexts = new IntList();
		this.dataBuffer = new StringBuffer();
		this.keyBuffer = new StringBuffer();
	}
	
	/**
	 * The caller's lists are cleared before filling. Each list follows the order of closing tags,
	 * since an entry is added at its end tag.
	 */
	public void findEncryptedElements(IntList dataList, IntList keyList) {
		logInfo("Finding all <EncryptedData> and <EncryptedKey> elements.");
		this.dataBuffer.clear();
		this.keyBuffer.clear();
		this.encryptedDataTexts.clear();
		this.encryptedKeyTexts.clear();
		this.insideEncryptedData = false;
		this.insideEncryptedKey = false;
		dataList.clear();
		keyList.clear();
		this.reportProgress(0, 0);
		this.parse();
		this.reportProgress(100, 0);

		logInfo(formatNumber("Found {0} <EncryptedData> elements.", this.encryptedDataTexts.size()));
		for (int i = 0; i < this.encryptedDataTexts.size(); i++) {
			dataList.add(this.encryptedDataTexts.get(i));
			logInfo(formatNumber("Encrypted Data {0}:", i));
			logInfo(this.encryptedDataTexts.get(i));
		}
		logInfo(formatNumber("Found {0} <EncryptedKey> elements.", this.encryptedKeyTexts.size()));
		for (int i = 0; i < this.encryptedKeyTexts.size(); i++) {
			keyList.add(this.encryptedKeyTexts.get(i));
			logInfo(formatNumber("Encrypted Key {0}:", i));
			logInfo(this.encryptedKeyTexts.get(i));
		}
		logInfo("Finished finding all <EncryptedData> and <EncryptedKey> elements.");
	}
	
	/**
	 * eventType 0 is text, 1 a start tag and 2 an end tag. EncryptedData and EncryptedKey tags are
	 * handled first and return early, so the generic code below does not append them twice.
	 */
	@Override
	protected void startElement(
		int eventType, String xmlText, String xmlPrefix, 
		String elementLocalName, String xmlNamespace) {
		
		addProgress(Base64Codec.toUtf8Bytes(xmlText).length, 0);
		
		if (eventType == 2) { // end tag
			if (this.isElement(elementLocalName, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#")) {
				this.insideEncryptedData = false;
				this.dataBuffer.append(xmlText);
				this.encryptedDataTexts.add(this.dataBuffer.getText());
				this.dataBuffer.clear();
				return;
			}
			if (this.isElement(elementLocalName, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#")) {
				this.insideEncryptedKey = false;
				this.keyBuffer.append(xmlText);
				this.encryptedKeyTexts.add(this.keyBuffer.getText());
				this.keyBuffer.clear();
				if (this.insideEncryptedData) {
					this.dataBuffer.append(xmlText);
				}
				return;
			}
		}
		if (eventType == 1) // start tag
		{
			boolean isEncryptedData = this.isElement(elementLocalName, 
				"EncryptedData", "http://www.w3.org/2001/04/xmlenc#");
			boolean isEncryptedKey = this.isElement(elementLocalName, 
				"EncryptedKey", "http://www.w3.org/2001/04/xmlenc#");
			if (isEncryptedData) {
				this.insideEncryptedData = true;
				this.dataBuffer.append(xmlText);
			}
			if (isEncryptedKey) {
				this.insideEncryptedKey = true;
				this.keyBuffer.append(xmlText);
				if (this.insideEncryptedData) {
					this.dataBuffer.append(xmlText);
				}
			}
			if (isEncryptedData || isEncryptedKey) {
				return;
			}
		}
		ElementContext elementContext = this.currentContext();
		String parentElementName = null;
		boolean isCipherValueElement = false;

		if (elementContext == null) {
			parentElementName = "";
		} else {
			parentElementName = elementContext.getName();
		}

		// This is worked out only outside an EncryptedKey, so text inside a key's CipherValue is
		// kept in both buffers.
		if (this.insideEncryptedData && !this.insideEncryptedKey) {
			// We need to check whether the current token is a CipherValue
			// element within EncryptedData.
			if (eventType == 0
				&& this.isElement(parentElementName, "CipherValue",
				"http://www.w3.org/2001/04/xmlenc#")) {
				isCipherValueElement = true;
			} else {
				isCipherValueElement = false;
			}
		}
		if (this.insideEncryptedData && !isCipherValueElement) {
			// Text inside CipherValue is left out.
			this.dataBuffer.append(xmlText);
		}
		if (this.insideEncryptedKey) {
			this.keyBuffer.append(xmlText);
		}
	}
}
