/*
 * Builds a PKCS#10 certification request as DER bytes, or an X.509 v3 certificate from the same
 * data, either self-signed or signed by an issuer key. State gathers in three lists of pre-encoded
 * pieces: subject name components, extensions and directory attributes. The add and set methods
 * fill these lists and the encode methods read them. The public key comes either lazily from a
 * private key or from bytes given to the constructor, and only the private key form can sign a
 * request. Each encode method assembles its to-be-signed structure, then signAndEncode appends the
 * algorithm identifier and the signature.
 */
package ua.minevan.DsLib;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

public class Pkcs10Request
{
	/**
	 * The key supplies the public key info on first use and is the one used for signing and for
	 * the subject key identifier digest.
	 */
	public Pkcs10Request( PrivateKey reqprivkey )
	{
		this.reqPrivKey = reqprivkey;
	}
	/**
	 * No private key is kept, so getEncoded and addExtensionSubjectKeyId later throw
	 * DsInvalidOperationException. The layouts are tried in order, and the second and third also
	 * take the subject DN from the input. If no layout yields key info, the constructor throws
	 * InvalidParameterException.
	 */
	public Pkcs10Request( byte[] pubkeyinfo )
	{
		this.reqPrivKey = null;

		if( Ddec.TryGetElementOid( pubkeyinfo, "SSD" ) != null ){	// This is DER encoded PubKeyInfo
			this.pubKeyInfo = pubkeyinfo;
		}else
		if( Ddec.TryGetElementOid( pubkeyinfo, "SSisSSD" ) != null ){	// subject DN followed by PubKeyInfo
			this.pubKeyInfo = Ddec.TryGetElementBuf( pubkeyinfo, "SSiss" );
			this.setSubjectDN( Ddec.TryGetElementBuf( pubkeyinfo, "SSis" ) );
		}else												// This is DER encoded TbsCertificate
		{
			this.pubKeyInfo = Ddec.TryGetElementBuf( pubkeyinfo, "SSoe0isssss" );				// get it from TbsCert (explicit version)
			this.setSubjectDN( Ddec.TryGetElementBuf( pubkeyinfo, "SSoe0issss" ) );
		}

		if( this.pubKeyInfo == null ) throw new InvalidParameterException();
	}

	/**
	 * Queues SEQUENCE { OID, SET { string } } for the subjectDirectoryAttributes extension built
	 * by getExtensions. More UTF-8 bytes than chars means non-ASCII text: "café" gives 5 bytes for
	 * 4 chars and a UTF8String, while "cafe" gives 4 for 4 and a PrintableString.
	 */
	public void addDirectoryAttribute( String oid, String attribval )
	{
		DerEncoder derEnc = new DerEncoder();

		derEnc.SeqBegin();
		derEnc.addOid( oid );
		derEnc.SetBegin();
		try
		{
			byte[] bufutf8 = attribval.getBytes( "UTF8" );

			if( bufutf8.length > attribval.length() ){
				derEnc.addSpecific( (byte)12, bufutf8 );	// UTF8String
			}else{
				derEnc.addSpecific( (byte)19, bufutf8 );	// PrintableString
			}
		}catch( java.io.UnsupportedEncodingException e ){ e.printStackTrace(); }
		derEnc.SetEnd();
		derEnc.SeqEnd();

		dirattribs.add( derEnc.getEncoded() );
	}

	/**
	 * The critical BOOLEAN is written only when true. Entries keep insertion order and duplicate
	 * OIDs are not checked.
	 */
	public final void addExtension( String objectid, boolean isCritical, byte[] extvalue )
	{
		DerEncoder derEnc = new DerEncoder();

		derEnc.SeqBegin();
		derEnc.addOid( objectid );
		if( isCritical ) derEnc.addBool( true );
		derEnc.OctetBegin();
		derEnc.addObject( extvalue );
		derEnc.OctetEnd();
		derEnc.SeqEnd();

		extensions.add( derEnc.getEncoded() );
	}
	public final void addExtensionEku( boolean isCritical, String eku )
	{
		DerEncoder derEnc = new DerEncoder();

		derEnc.SeqBegin();
		{
			// A ", " pair leaves an empty token, e.g. "a, b" splits to "a", "", "b"; the check
			// below drops it.
			final String[] oids = eku.split("[, ]");

			for( String oid : oids ) {
				if( !oid.equals( "" ) ){
					derEnc.addOid( oid );
				}
			}
		}
		derEnc.SeqEnd();

		addExtension( "2.5.29.37", isCritical, derEnc.getEncoded() );	// extKeyUsage
	}
	/**
	 * The cast keeps only the low 8 bits, so 0x1A0 becomes 0xA0.
	 */
	public final void addExtensionKu( int keyusage ){
		addExtensionKu( (byte)keyusage );
	}
	public final void addExtensionKu( byte keyusage )
	{
		// BIT STRING whose count of unused bits is the count of trailing zero bits, e.g. 0x80
		// gives 7, 0x06 gives 1 and 0x01 gives 0. A zero value also gives 7.
		byte[] kubits = { 3, 2, (byte)Integer.numberOfTrailingZeros( keyusage | 0x80 ), keyusage };

		// keyUsage is always marked critical.
		addExtension( "2.5.29.15", true, kubits );	// keyUsage
	}
	/**
	 * Writes GeneralNames with a single [1] entry, and each call adds a separate subjectAltName
	 * extension.
	 */
	public final void addExtensionRfc822Name( String email )
	{
		DerEncoder derEnc = new DerEncoder();

		derEnc.SeqBegin();
		derEnc.addSpecific( (byte)0x81, email );
		derEnc.SeqEnd();

		addExtension( "2.5.29.17", false, derEnc.getEncoded() );	// subjectAltName
	}
	public final void addExtensionSubjectKeyId()
		throws DsException
	{
		// The digest is computed by the request key, so a request built from bare public key info
		// cannot add this extension.
		if( this.reqPrivKey == null ) throw new DsInvalidOperationException();
		byte[] spki = getPublicKeyInfo();

		byte[] subjectKeyId;
		try{
			subjectKeyId = Ddec.DerGetElementBuf( spki, "SsG" );	// get subjectPublicKey BIT STRING
		}catch( DdecException e ){
			throw new DsDataCorruptedException();
		}

		// The hash covers only the extracted element, using whatever digest the key provides, and
		// the result becomes an OCTET STRING extension value.
		this.reqPrivKey.digestUpdate( subjectKeyId );
		subjectKeyId = this.reqPrivKey.digestGet();

		DerEncoder derEnc = new DerEncoder();
		derEnc.addOctets( subjectKeyId );

		addExtension( "2.5.29.14", false, derEnc.getEncoded() );	// subjectKeyIdentifier
	}

	/**
	 * value must already be a complete DER element, tag included.
	 */
	public final void addSubjectComponent( String oid, byte[] value )
	{
		DerEncoder derEnc = new DerEncoder();

		derEnc.SeqBegin();
		derEnc.addOid( oid );
		derEnc.addObject( value );
		derEnc.SeqEnd();

		subject.add( derEnc.getEncoded() );
	}
	public final void addSubjectName( String tag, String value )
		throws DsInvalidParamException
	{
		String oid = tag;

		// check if is user friendly string with 'C', 'L', ... 'CN' (tag[0] >= A)
		// or real oid with numbers (tag = 1.2.3.4.5)
		if( tag.charAt( 0 ) >= 'A' )
		{
			oid = null;
			for( ST_X500KeysOidsTp kok : X500KeysOidsTp )
			{
				if( tag.equals( kok.key ) ){
					oid = kok.oid;
					break;
				}
			}
			if( oid == null ) throw new DsInvalidParamException(); 
		}

		byte valueTag = (byte)0;
		for( ST_X500KeysOidsTp kok : X500KeysOidsTp )
		{
			if( oid.equals( kok.oid ) ){
				valueTag = kok.tag;
				break;
			}
		}
		if( valueTag == 0 ) valueTag = (byte)12;	// UTF8String

		DerEncoder derEnc = new DerEncoder();

		derEnc.addSpecific( valueTag, value );
		addSubjectComponent( oid, derEnc.getEncoded() );
	}
	/**
	 * Builds a TBSCertificate with explicit [0] version, serial, algorithm, issuer, validity,
	 * subject, key info and optional explicit [3] extensions. With a null key the algorithm is
	 * "1.1", matching what signAndEncode writes.
	 */
	byte[] encodeCertTbs( int validDays, PrivateKey signPriKey, byte[] issuerDN )
		throws DsException
	{
		DerEncoder derEnc = new DerEncoder();

		derEnc.SeqBegin();

		derEnc.SpecificBegin( 0xA0 );
		derEnc.addInteger( 2 );	// v3
		derEnc.SpecificEnd();

		// certSerial bytes become the INTEGER contents unchanged. Otherwise the millisecond clock
		// is cut to its low 32 bits and the sign bit cleared, giving a non-negative serial that
		// repeats over time.
		if( certSerial != null ) derEnc.addSpecific( 2, certSerial );
		else 					 derEnc.addInteger( (int)System.currentTimeMillis() & 0x7FFFFFFF );	// use current time as serial when not provided

		derEnc.SeqBegin();
		if( signPriKey == null )
		{
			derEnc.addOid( "1.1" );
		}else
		{
			derEnc.addOid( signPriKey.getHashWithSignOid() );
			derEnc.addDerParams( signPriKey.getHashWithSignParams() );
		}
		derEnc.SeqEnd();

		derEnc.addObject( issuerDN );

		long notBefore, notAfter;
		// Validity starts at the current GMT minute with seconds zeroed, e.g. 10:15:42 becomes
		// 10:15:00. notAfter is validDays calendar days later at the same time.
		Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );

		cal.set( Calendar.MILLISECOND, 0 );
		cal.set( Calendar.SECOND, 0 );

		derEnc.SeqBegin();
		notBefore = cal.getTimeInMillis();
		derEnc.addTime( notBefore );
		cal.add( Calendar.DATE, validDays );
		notAfter = cal.getTimeInMillis();
		derEnc.addTime( notAfter );
		derEnc.SeqEnd();

		derEnc.addObject( this.getSubjectDN() );
		derEnc.addObject( this.getPublicKeyInfo() );

		// Directory attributes go into the extensions too, so either one writes [3].
		if( extensions.size() > 0 || !dirattribs.isEmpty() )
		{
			derEnc.SpecificBegin( (byte)0xA3 );	// [3]
			derEnc.addObject( this.getExtensions() );
			derEnc.SpecificEnd();									// [3]
		}

		derEnc.SeqEnd();

		return derEnc.getEncoded();
	}

	/**
	 * Writes version 0, then optional [0] attributes holding one extensionRequest whose SET
	 * contains the extensions SEQUENCE. The attributes are left out when there are no extensions
	 * or directory attributes.
	 */
	public byte[] getEncoded()
		throws DsException
	{
		DerEncoder derEnc = new DerEncoder();

		derEnc.SeqBegin();
		derEnc.addInteger( 0 );
		derEnc.addObject( this.getSubjectDN() );
		derEnc.addObject( this.getPublicKeyInfo() );

		if( extensions.size() > 0 || !dirattribs.isEmpty() )
		{
			derEnc.SpecificBegin( (byte)0xA0 );	// [0]
			derEnc.SeqBegin();
			{
				derEnc.addOid( "1.2.840.113549.1.9.14" );	// extensionRequest
				derEnc.SetBegin();
				derEnc.addObject( this.getExtensions() );
				derEnc.SetEnd();
			}
			derEnc.SeqEnd();
			derEnc.SpecificEnd();
		}
		derEnc.SeqEnd();

		// Only the constructor's private key signs a request, so one built from key info throws
		// here.
		if( this.reqPrivKey == null ) throw new DsInvalidOperationException();
		return signAndEncode( derEnc.getEncoded(), this.reqPrivKey );
	}
	public byte[] getEncodedAsCert()
		throws DsException
	{
		return getEncodedAsCert( 365 );
	}
	public byte[] getEncodedAsCert( int validDays )
		throws DsException
	{
		// The subject DN doubles as the issuer. Without a request key the result carries "1.1" and
		// an empty signature rather than throwing.
		return signAndEncode( encodeCertTbs( validDays, this.reqPrivKey, this.getSubjectDN() ), this.reqPrivKey );
	}

	public byte[] getEncodedAsIssued( int validDays, PrivateKey issuerPrivKey, Certificate issuerCert )
		throws DsException
	{
		// A null identifier adds no authorityKeyIdentifier.
		byte[] authKeyIdentifier = issuerCert.getSubjectKeyIdentifier();
		if( authKeyIdentifier != null ) {	// include Authority Key Identifier when present in the issuer certificate
			DerEncoder derEnc = new DerEncoder();

			derEnc.SeqBegin();
			derEnc.addSpecific( 0x80, authKeyIdentifier );	// [0] keyIdentifier
			derEnc.SeqEnd();

			addExtension( "2.5.29.35", false, derEnc.getEncoded() );	// authorityKeyIdentifier
			// addExtension appends, so the entry is moved from the end to index 0. It stays in the
			// list afterwards, so a second call adds another copy at the front.
			extensions.add( 0, extensions.get( extensions.size() - 1 ) );	// add to the top of extensions
			extensions.remove( extensions.size() - 1 );	// delete last to be like just added as first
		}

		return signAndEncode( encodeCertTbs( validDays, issuerPrivKey, issuerCert.getSubjectDN() ), issuerPrivKey );
	}

	/**
	 * Stored extensions come first, then one non-critical subjectDirectoryAttributes extension if
	 * attributes exist. With both lists empty the result is an empty SEQUENCE.
	 */
	public byte[] getExtensions()
	{
		DerEncoder derEnc = new DerEncoder();

		derEnc.SeqBegin();

		for( byte[] extension : extensions ){
			derEnc.addObject( extension );
		}

		if( !dirattribs.isEmpty() )
		{	
			derEnc.SeqBegin();
			{														// SEQUENCE {
				derEnc.addOid( "2.5.29.9" );	// subjectDirectoryAttributes
				derEnc.OctetBegin();
				{													// SEQUENCE {
					derEnc.SeqBegin();
					for( byte[] directoryAttribute : dirattribs ){
						derEnc.addObject( directoryAttribute );
					}
					derEnc.SeqEnd();
				}													// }
				derEnc.OctetEnd();
			}														// }
			derEnc.SeqEnd();
		}

		derEnc.SeqEnd();

		return derEnc.getEncoded();
	}

	public String getPublicKeyAlgOid()
		throws DsException
	{
		byte[] spki = getPublicKeyInfo();

		try{
			return Ddec.DerGetElementOid( spki, "SSD" );
		}catch( DdecException e ){
			throw new DsDataCorruptedException();
		}
	}

	/**
	 * Caches the key's info on first use.
	 */
	public byte[] getPublicKeyInfo()
		throws DsException
	{
		if( this.pubKeyInfo == null )
		{
			if( this.reqPrivKey == null ) throw new DsInvalidOperationException();
			this.pubKeyInfo = this.reqPrivKey.getPublicKeyInfo();
		}
		return this.pubKeyInfo;
	}

	/**
	 * Each component gets its own SET, so every RDN holds one attribute, in list order.
	 */
	public byte[] getSubjectDN()
	{
		DerEncoder derEnc = new DerEncoder();

		derEnc.SeqBegin();
		for( byte[] subjectComponent : subject )
		{
			derEnc.SetBegin();
			derEnc.addObject( subjectComponent );
			derEnc.SetEnd();
		}
		derEnc.SeqEnd();

		return derEnc.getEncoded();
	}

	public final void setCertSerial( byte[] serial ){
		certSerial = serial;
	}
	/**
	 * The value is encoded through addSubjectComponent and popped back off so it can be placed in
	 * position. The first component with this OID is replaced, later ones are removed, and the
	 * value is appended if none matched. A null value removes them all, and for example [CN=a,
	 * O=x, CN=b] with CN=v gives [CN=v, O=x].
	 */
	public final void setSubjectComponent( String oid, byte[] value )
		throws DsInvalidParamException
	{
		byte[] newsubj = null;
		if( value != null ){
			addSubjectComponent( oid, value );
			newsubj = subject.get( subject.size() - 1 );
			subject.remove( subject.size() - 1 );					// remove back
		}

		// replace the first component with OID == oid, remove the others
		for( int i=0; i < subject.size(); i++ )
		{
			final String ooid = Ddec.TryGetElementOid( subject.get( i ), "SD" );
			if( oid.equals( ooid ) )
			{
				if( newsubj != null ){
					subject.set( i, newsubj );
					newsubj = null;
				}else{
					subject.remove( i );
					// Steps back so the element shifted into slot i is checked too.
					i--;
				}
			}
		}

		if( newsubj != null ) addSubjectComponent( oid, value );
	}
	public final void setSubjectDN( byte[] subjdn )
	{
		// Clearing first makes the DN replace the components instead of merging with them.
		subject.clear();

		Ddec.DerSearchRec derSr = Ddec.DerFindFirstElement( subjdn, "S" );
		for(; derSr != null; derSr = Ddec.DerFindNextElement( derSr ) )
		{
			try{
				subject.add( Ddec.DerGetElementBuf( derSr.der, "U" ) );		// copy each component of DN
			}catch( DdecException e ){
				// malformed components are skipped
			}
		}
	}

	/**
	 * Produces SEQUENCE { tbs, AlgorithmIdentifier, BIT STRING }, where the key signs the exact
	 * tbs bytes. With a null key the algorithm is "1.1" and the signature is empty.
	 */
	byte[] signAndEncode( byte[] tbs, PrivateKey signprivatekey )
		throws DsException
	{
		byte[] tbsSignature = new byte[0];
		String oid = "1.1";													// NULL
		byte[] derparams = null;
		if( signprivatekey != null )
		{
			signprivatekey.signatureUpdate( tbs );
			tbsSignature = signprivatekey.signatureGetAsRequest();

			oid = signprivatekey.getHashWithSignOid();
			derparams = signprivatekey.getHashWithSignParams();
		}

		DerEncoder derEnc = new DerEncoder();

		derEnc.SeqBegin();
		{
			derEnc.addObject( tbs );
			derEnc.SeqBegin();
			{
				derEnc.addOid( oid );
				derEnc.addDerParams( derparams );
			}
			derEnc.SeqEnd();
			derEnc.BitstringBegin();
			derEnc.addObject( tbsSignature );
			derEnc.BitstringEnd();
		}
		derEnc.SeqEnd();

		return derEnc.getEncoded();
	}

	/**
	 * Each entry is SEQUENCE { OID, value }, which getSubjectDN wraps in its SET.
	 */
	ArrayList<byte[]> subject = new ArrayList<byte[]>();
	ArrayList<byte[]> extensions = new ArrayList<byte[]>();
	/**
	 * Emitted only inside getExtensions.
	 */
	ArrayList<byte[]> dirattribs = new ArrayList<byte[]>();

	private PrivateKey reqPrivKey;
	/**
	 * Null until getPublicKeyInfo fills it, unless a constructor set it.
	 */
	private byte[] pubKeyInfo;
	/**
	 * Null selects a time-based serial.
	 */
	private byte[] certSerial;

	/**
	 * One row maps a short name to an OID and the string tag used for its values.
	 */
	static
	class ST_X500KeysOidsTp
	{
		public String key;
		public String oid;
		public byte tag;

		public ST_X500KeysOidsTp( String k, String o, byte t ){
			key=k; oid=o; tag=t;
		}
	}
	// tag 0 means the value is encoded as UTF8String
	static final ST_X500KeysOidsTp X500KeysOidsTp[] =
	{
		new ST_X500KeysOidsTp( "CN", "2.5.4.3", (byte)0 ),
		new ST_X500KeysOidsTp( "SN", "2.5.4.4", (byte)0 ),
		new ST_X500KeysOidsTp( "C", "2.5.4.6", (byte)19 ),
		new ST_X500KeysOidsTp( "L", "2.5.4.7", (byte)0 ),
		new ST_X500KeysOidsTp( "ST", "2.5.4.8", (byte)0 ),
		new ST_X500KeysOidsTp( "O", "2.5.4.10", (byte)0 ),
		new ST_X500KeysOidsTp( "OU", "2.5.4.11", (byte)0 ),
		new ST_X500KeysOidsTp( "T", "2.5.4.12", (byte)0 ),
		new ST_X500KeysOidsTp( "?", "2.5.4.20", (byte)19 ),
		new ST_X500KeysOidsTp( "?", "2.5.4.24", (byte)18 ),
		new ST_X500KeysOidsTp( "?", "2.5.4.25", (byte)18 ),
		new ST_X500KeysOidsTp( "?", "2.5.4.27", (byte)19 ),
		new ST_X500KeysOidsTp( "G", "2.5.4.42", (byte)0 ),
		new ST_X500KeysOidsTp( "I", "2.5.4.43", (byte)0 ),
		new ST_X500KeysOidsTp( "?", "2.5.4.46", (byte)19 ),
		new ST_X500KeysOidsTp( "DC", "0.9.2342.19200300.100.1.25", (byte)22 ),
		new ST_X500KeysOidsTp( "E", "1.2.840.113549.1.9.1", (byte)22 ),

		new ST_X500KeysOidsTp( "STREET", "2.5.4.9", (byte)0 ),
		new ST_X500KeysOidsTp( "SERIALNUMBER", "2.5.4.5", (byte)19 ),
	};
}
