/*
 * Holds one xmlenc EncryptedData or EncryptedKey element as text fields, fills them from an XML
 * block and writes them back as markup. readFrom loads the block into a DOM and reads attributes
 * and values by XPath under /EncryptedData or /EncryptedKey; digest, MGF, OAEPparams and
 * ReferenceList are read only for keys. appendStartTag writes everything up to an open CipherValue
 * and appendEndTag closes it, so a caller can stream cipher text in between; appendTo wraps the
 * stored cipherValue with both. clone builds a separate instance by copying text values.
 */
package CylaLor;

/* package */ class EncryptedDataElement extends XmlElementBase implements Cloneable
{
	public TextBuffer encryptionId = new TextBuffer();
	public TextBuffer digestAlgorithm = new TextBuffer();
	public TextBuffer encryptionAlgorithm = new TextBuffer();
	public TextBuffer type = new TextBuffer();
	public KeyInfo keyInfo = new KeyInfo();
	public TextBuffer cipherValue = new TextBuffer();
	public TextBuffer mimeType = new TextBuffer();
	public TextBuffer mgfAlgorithm = new TextBuffer();
	public TextBuffer oaepParams = new TextBuffer();
	/**
	 * Holds the Ids this key applies to, stored without the leading '#'.
	 */
	public StringList dataReferences = new StringList();
	public TextBuffer carriedKeyName = new TextBuffer();
	/**
	 * Chooses the tag name and which optional parts are read and written.
	 */
	public boolean isEncryptedKey;

	public EncryptedDataElement()
	{
		super();
		reset();
	}

	@Override
	public void reset()
	{
		encryptionId.clear();
		encryptionAlgorithm.clear();
		digestAlgorithm.clear();
		type.clear();
		cipherValue.clear();
		mimeType.clear();
		carriedKeyName.clear();
		keyInfo.reset();
		mgfAlgorithm.clear();
		oaepParams.clear();
		dataReferences.clear();
		isEncryptedKey = false;
	}

	public void readFrom(String xmlBlock, boolean isEncodedKey) 
	{
		isEncryptedKey = isEncodedKey;

		// The {0} placeholder takes a sub path, so "/EncryptionMethod" yields
		// "/EncryptedKey/EncryptionMethod".
		TextBuffer xpathPrefix = new TextBuffer();
		if(isEncodedKey)
			xpathPrefix.set("/EncryptedKey{0}");
		else
			xpathPrefix.set("/EncryptedData{0}");

		XmlDocument inputXml = new XmlDocument(null, new Object());
		inputXml.setBuildDom(true);
		inputXml.load(xmlBlock);

		readAttribute(inputXml, format(xpathPrefix.getText(), ""), "Id", encryptionId);
		readAttribute(inputXml, format(xpathPrefix.getText(), ""), "Type", type);
		// MimeType belongs to EncryptedData only, and appendStartTag writes it only for data too.
		if(!isEncodedKey)
			readAttribute(inputXml, format(xpathPrefix.getText(), ""), "MimeType", mimeType);

		readAttribute(inputXml, format(xpathPrefix.getText(), "/EncryptionMethod"), "Algorithm", encryptionAlgorithm);
		if(isEncodedKey)
		{
			readAttribute(inputXml, format(xpathPrefix.getText(), "/EncryptionMethod/DigestMethod"), "Algorithm", digestAlgorithm);
			readAttribute(inputXml, format(xpathPrefix.getText(), "/EncryptionMethod/MGF"), "Algorithm", mgfAlgorithm);
			readValue(inputXml, format(xpathPrefix.getText(), "/EncryptionMethod/OAEPparams"), oaepParams);
		}
		keyInfo.readFrom(null, inputXml, xmlBlock, format(xpathPrefix.getText(), ""), null, false);
		
		readValue(inputXml, format(xpathPrefix.getText(), "/CipherData/CipherValue"), cipherValue);

		if(isEncodedKey && inputXml.exists("/EncryptedKey/ReferenceList/DataReference"))
		{
			inputXml.setXPath("/EncryptedKey/ReferenceList");
			int refCount =inputXml.childCount();
			// XPath positions are 1-based, so child x is read at "[x+1]". A URI of "#d1" is stored
			// as "d1", and empty URIs are skipped.
			for(int x = 0; x < refCount; x++)
			{
				TextBuffer dataRef = new TextBuffer();
				readAttribute(inputXml, formatNumber("/EncryptedKey/ReferenceList/[{0}]", x+1), "URI", dataRef);
				if(dataRef.length() > 0)
				{
					if(dataRef.charAt(0) == '#')
						dataRef.removeStart(1);
					dataReferences.add(dataRef.getText());
				}
			}
		}
	}

	public void appendStartTag(TextBuffer builder)
	{
		TextBuffer tagName = new TextBuffer();
		if(isEncryptedKey)
			tagName.set("EncryptedKey");
		else
			tagName.set("EncryptedData");
		
		TextBuffer tagId = new TextBuffer();
		if(encryptionId.length() > 0)
			tagId.set(format("Id=\"{0}\" ", encryptionId.getText()));

		TextBuffer tagType = new TextBuffer();
		if(type.length() > 0)
			tagType.set(format("Type=\"{0}\"", type.getText()));

		builder.append(formatPair("<{0} {1}", tagName.getText(), tagId.getText()));
		// The xmlenc namespace is declared as the default, so the unprefixed child elements
		// written below belong to it.
		if(tagType.length() == 0)
			builder.append(format("xmlns='{0}'", "http://www.w3.org/2001/04/xmlenc#"));
		else
			builder.append(formatPair("xmlns='{0}' {1}", "http://www.w3.org/2001/04/xmlenc#", tagType.getText()));

		if( !isEncryptedKey && mimeType.length() > 0)
			builder.append(format(" MimeType=\"{0}\"", mimeType.getText()));

		builder.append(" >");

		if(encryptionAlgorithm.length() > 0)
		{
			if(isEncryptedKey)
			{
				TextBuffer realEncryptionMethodAlgorithm = new TextBuffer();
				realEncryptionMethodAlgorithm.set(encryptionAlgorithm.getText());
				// rsa-oaep-mgf1p is written as the xmlenc11 rsa-oaep URI when the digest is
				// SHA-384 or SHA-512, or when the MGF is anything other than mgf1sha1.
				if(textEquals(realEncryptionMethodAlgorithm.getText(), "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"))
				{
					if(textEquals(digestAlgorithm.getText(), "http://www.w3.org/2001/04/xmldsig-more#sha384") ||
						textEquals(digestAlgorithm.getText(), "http://www.w3.org/2001/04/xmlenc#sha512") )
					{
						realEncryptionMethodAlgorithm.set("http://www.w3.org/2009/xmlenc11#rsa-oaep");
					}

					if( mgfAlgorithm.length() > 0 && !textEquals(mgfAlgorithm.getText(), "http://www.w3.org/2009/xmlenc11#mgf1sha1"))
						realEncryptionMethodAlgorithm.set("http://www.w3.org/2009/xmlenc11#rsa-oaep");
				}
				
				builder.append(format("<EncryptionMethod Algorithm=\"{0}\">", realEncryptionMethodAlgorithm.getText()));

				// The SHA-1 DigestMethod and the mgf1sha1 MGF are left out. When they are missing,
				// Decryptor falls back to SHA1 and mgf1sha1 anyway.
				if(digestAlgorithm.length() > 0 && !textEquals(digestAlgorithm.getText(), "http://www.w3.org/2000/09/xmldsig#sha1"))
					builder.append(formatPair("<ds:DigestMethod xmlns:ds=\"{0}\" Algorithm=\"{1}\"/>", "http://www.w3.org/2000/09/xmldsig#", digestAlgorithm.getText()));

				if(mgfAlgorithm.length() > 0 && !textEquals(mgfAlgorithm.getText(), "http://www.w3.org/2009/xmlenc11#mgf1sha1"))
				{
					builder.append(formatPair("<xenc11:MGF xmlns:xenc11=\"{0}\" Algorithm=\"{1}\"/>",  "http://www.w3.org/2009/xmlenc11#", mgfAlgorithm.getText()));
				}

				if(oaepParams.length() > 0)
					builder.append(format("<OAEPparams>{0}</OAEPparams>", oaepParams.getText()));
				
				builder.append("</EncryptionMethod>");
			}
			else
			{
				builder.append(format("<EncryptionMethod Algorithm='{0}'/>", encryptionAlgorithm.getText()));
			}
		}

		TextBuffer keyInfoBuf = new TextBuffer();
		keyInfo.appendXml(keyInfoBuf, true);

		builder.append(keyInfoBuf.getText());
		// The CipherValue is left open, and appendEndTag must follow once the cipher text has been
		// written.
		builder.append("<CipherData><CipherValue>");
	}

	public void appendEndTag(TextBuffer builder)
	{
		TextBuffer tagName = new TextBuffer();
		if(isEncryptedKey)
			tagName.set("EncryptedKey");
		else
			tagName.set("EncryptedData");

		builder.append("</CipherValue></CipherData>");

		// The '#' stripped by readFrom is added back to each URI here.
		if(isEncryptedKey && dataReferences.size() > 0)
		{
			builder.append("<ReferenceList>");
			for(int x = 0; x < dataReferences.size(); x++)
			{
				builder.append(format("<DataReference URI=\"#{0}\" />", dataReferences.get(x)));
			}
			builder.append("</ReferenceList>");
		}
		builder.append(format("</{0}>", tagName.getText()));
	}

	public void appendTo(TextBuffer builder)
	{
		appendStartTag(builder);

		builder.append(cipherValue.getText());

		appendEndTag(builder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Text is copied rather than sharing buffers, so changing the clone leaves this element
		// untouched. KeyInfo is copied field by field into the clone's own KeyInfo.
		EncryptedDataElement clone = new EncryptedDataElement();
		clone.encryptionId.set(encryptionId.getText());
		clone.encryptionAlgorithm.set(encryptionAlgorithm.getText());
		clone.digestAlgorithm.set(digestAlgorithm.getText());
		clone.mgfAlgorithm.set(mgfAlgorithm.getText());
		clone.oaepParams.set(oaepParams.getText());
		clone.type.set(type.getText());
		clone.cipherValue.set(cipherValue.getText());
		clone.mimeType.set(mimeType.getText());
		for(int x = 0; x < dataReferences.size(); x++)
		{
			clone.dataReferences.add(dataReferences.get(x));
		}

		clone.carriedKeyName.set(carriedKeyName.getText());
		clone.isEncryptedKey = isEncryptedKey;

		clone.keyInfo.id.set(keyInfo.id.getText());
		clone.keyInfo.keyName.set(keyInfo.keyName.getText());
		clone.keyInfo.keyValue.set(keyInfo.keyValue.getText());
		clone.keyInfo.retrievalMethod.set(keyInfo.retrievalMethod.getText());
		clone.keyInfo.x509Certificate.set(keyInfo.x509Certificate.getText());
		clone.keyInfo.x509IssuerName.set(keyInfo.x509IssuerName.getText());
		clone.keyInfo.x509SerialNumber.set(keyInfo.x509SerialNumber.getText());
		clone.keyInfo.x509SubjectName.set(keyInfo.x509SubjectName.getText());
		clone.keyInfo.x509Ski.set(keyInfo.x509Ski.getText());
		clone.keyInfo.included = keyInfo.included;
		
		return clone;
	}
}
