/*
 * Supplies a fixed set of four registration property descriptions and logs the property values a
 * consumer sends when registering, while the registration itself is done by the inherited store.
 * getRegistrationPropertyDescriptions builds new LocalizedStringImpl and PropertyDescriptionImpl
 * objects on every call, so no call shares them with another. It adds translations by writing into
 * the live map that each LocalizedStringImpl returns. register only reads the registration data
 * and logs it before delegating to the superclass, so its result and faults come from there.
 */
package oracle.portlet.producer.container.persistence.debug;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IExportableProducerDataStore;
import com.oracle.producer.spi.ILocalizedString;
import com.oracle.producer.spi.IPropertyDescription;
import com.oracle.producer.spi.IRegistrationData;
import com.oracle.producer.spi.IRegistrationDataContext;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.WSRPFaultException;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import oracle.portlet.producer.container.persistence.ProducerDataStoreImpl;
import oracle.portlet.producer.container.resource.PortletContainerBundle;

/**
 * A debug implementation of {@link IExportableProducerDataStore} that logs
 * calls to the register method and offers a fixed set of registration
 * property descriptions.
 */
public class DebugProducerDataStoreImpl extends ProducerDataStoreImpl
		implements IExportableProducerDataStore {
	private static final String CLASS_NAME = DebugProducerDataStoreImpl.class
			.getName();
	/**
	 * The logger is tied to the container resource bundle, so a message that matches a bundle key
	 * is localized. The literal strings logged in register are printed as written when no key
	 * matches.
	 */
	private static final Logger LOGGER = Logger.getLogger(
			DebugProducerDataStoreImpl.CLASS_NAME,
			PortletContainerBundle.class.getName());

	/**
	 * The two display properties use this namespace and the credential properties use the separate
	 * one below, so a name in one set cannot clash with a name in the other.
	 */
	private static final String PROPERTY_NS_URI = "urn:oracle:wsrp:property";
	private static final String CREDENTIAL_PROPERTY_NS_URI = "urn:oracle:wsrp:property:credentials";
	private static final QName RESOLUTION_PROPERTY_NAME = new QName(
			DebugProducerDataStoreImpl.PROPERTY_NS_URI, "screen_resolution");
	private static final QName COLOURS_PROPERTY_NAME = new QName(
			DebugProducerDataStoreImpl.PROPERTY_NS_URI, "colour_depth");
	private static final QName USERNAME_PROPERTY = new QName(
			DebugProducerDataStoreImpl.CREDENTIAL_PROPERTY_NS_URI, "username");
	private static final QName PASSWORD_PROPERTY = new QName(
			DebugProducerDataStoreImpl.CREDENTIAL_PROPERTY_NS_URI, "password");
	private static final QName XSD_STRING = new QName(
			"http://www.w3.org/2001/XMLSchema", "string");
	private static final QName XSD_INT = new QName(
			"http://www.w3.org/2001/XMLSchema", "int");
	/**
	 * QName equality compares only the namespace and the local part, so this value equals
	 * XSD_STRING. It differs only by carrying a prefix, which the username and password
	 * descriptions expose.
	 */
	private static final QName XSD_STRING_WITH_PREFIX = new QName(
			"http://www.w3.org/2001/XMLSchema", "string", "some-prefix");

	/**
	 * The username and password texts exist in English only, while resolution and colour have
	 * English, French and German variants.
	 */
	private static final String PASSWORD_DESCRIPTION_EN = "the password for the user";
	private static final String PASSWORD_LABEL_EN = "Password";
	private static final String USERNAME_DESCRIPTION_EN = "the name of the user";
	private static final String USERNAME_LABEL_EN = "Username";
	private static final String COLOUR_LABEL_DE = "Anzahl der Farben";
	private static final String COLOUR_HINT_DE = "Die Anzahl der Farben auf Ihrem Bildschirm.";
	private static final String COLOUR_DESCRIPTION_DE = "Griffe die Anzahl der Farben auf Ihrem Display.";
	private static final String COLOUR_DESCRIPTION_FR = "Gère le nombre de couleurs sur votre écran.";
	private static final String COLOUR_HINT_FR = "Le nombre de couleurs sur votre écran.";
	private static final String COLOUR_LABEL_FR = "Le nombre de couleurs";
	private static final String COLOUR_DESCRIPTION_EN = "Handles the number of colours on your display.";
	private static final String COLOUR_HINT_EN = "The number of colours on your display.";
	private static final String COLOUR_LABEL_EN = "Number of colours";
	private static final String RESOLUTION_DESCRIPTION_DE = "Diese Eigenschaft "
			+ "wird Bildschirmauflösung zB 1600x1200.";
	private static final String RESOLUTION_HINT_DE = "Ihre "
			+ "Bildschirmauflösung z.B. 1600x1200.";
	private static final String RESOLUTION_LABEL_DE = "Bildschirmauflösung";
	private static final String RESOLUTION_DESCRIPTION_FR = "Cette propriété, réglez"
			+ " votre résolution d'écran 1600x1200 par exemple.";
	private static final String RESOLUTION_HINT_FR = "Votre résolution "
			+ "d'écran par exemple 1600x1200.";
	private static final String RESOLUTION_LABEL_FR = "Résolution";
	private static final String RESOLUTION_DESCRIPTION_EN = "This property will set "
			+ "your screen resolution e.g. 1600x1200.";
	private static final String RESOLUTION_HINT_EN = "Your screen resolution e.g. "
			+ "1600x1200.";
	private static final String RESOLUTION_LABEL_EN = "Resolution";

	public DebugProducerDataStoreImpl() {
		super();
	}

	/**
	 * Ignores both contexts, so every caller gets the same four descriptions. Resolution and
	 * colour depth have a label, hint and description in three languages. Username and password
	 * have an English label and description and no hint. Every entry is passed true for modifiable
	 * and false for required.
	 */
	@Override
	public Set<IPropertyDescription> getRegistrationPropertyDescriptions(
			IConfigurationContext configContext, IRequestContext requestContext) {
		// PropertyDescriptionImpl keeps identity equality, so the four entries are never merged as
		// duplicates and their iteration order is unspecified.
		final Set<IPropertyDescription> props = new HashSet<IPropertyDescription>();

		// Each localized string starts with its English text. The maps fetched here are the live
		// backing maps, so the puts below add translations directly to these objects.
		final LocalizedStringImpl resolutionLabel = new LocalizedStringImpl(
				DebugProducerDataStoreImpl.RESOLUTION_LABEL_EN, Locale.ENGLISH);
		final Map<Locale, String> resolutionLabelValues = resolutionLabel
				.getValues();
		final LocalizedStringImpl resolutionHint = new LocalizedStringImpl(
				DebugProducerDataStoreImpl.RESOLUTION_HINT_EN, Locale.ENGLISH);
		final Map<Locale, String> resolutionHintValues = resolutionHint
				.getValues();
		final LocalizedStringImpl resolutionDescription = new LocalizedStringImpl(
				DebugProducerDataStoreImpl.RESOLUTION_DESCRIPTION_EN,
				Locale.ENGLISH);
		final Map<Locale, String> resolutionDescriptionValues = resolutionDescription
				.getValues();

		// The LinkedHashMap keeps insertion order, so each string lists English, then French, then
		// German. Reordering these blocks changes that order.
		resolutionLabelValues.put(Locale.FRENCH,
				DebugProducerDataStoreImpl.RESOLUTION_LABEL_FR);
		resolutionHintValues.put(Locale.FRENCH,
				DebugProducerDataStoreImpl.RESOLUTION_HINT_FR);
		resolutionDescriptionValues.put(Locale.FRENCH,
				DebugProducerDataStoreImpl.RESOLUTION_DESCRIPTION_FR);

		resolutionLabelValues.put(Locale.GERMAN,
				DebugProducerDataStoreImpl.RESOLUTION_LABEL_DE);
		resolutionHintValues.put(Locale.GERMAN,
				DebugProducerDataStoreImpl.RESOLUTION_HINT_DE);
		resolutionDescriptionValues.put(Locale.GERMAN,
				DebugProducerDataStoreImpl.RESOLUTION_DESCRIPTION_DE);

		props.add(new PropertyDescriptionImpl(
				DebugProducerDataStoreImpl.RESOLUTION_PROPERTY_NAME,
				resolutionLabel, resolutionHint, resolutionDescription,
				String.class, DebugProducerDataStoreImpl.XSD_STRING, true,
				false));

		final LocalizedStringImpl colourLabel = new LocalizedStringImpl(
				DebugProducerDataStoreImpl.COLOUR_LABEL_EN, Locale.ENGLISH);
		final Map<Locale, String> colourLabelValues = colourLabel.getValues();
		final LocalizedStringImpl colourHint = new LocalizedStringImpl(
				DebugProducerDataStoreImpl.COLOUR_HINT_EN, Locale.ENGLISH);
		final Map<Locale, String> colourHintValues = colourHint.getValues();
		final LocalizedStringImpl colourDescription = new LocalizedStringImpl(
				DebugProducerDataStoreImpl.COLOUR_DESCRIPTION_EN, Locale.ENGLISH);
		final Map<Locale, String> colourDescriptionValues = colourDescription
				.getValues();

		colourLabelValues.put(Locale.FRENCH,
				DebugProducerDataStoreImpl.COLOUR_LABEL_FR);
		colourHintValues.put(Locale.FRENCH,
				DebugProducerDataStoreImpl.COLOUR_HINT_FR);
		colourDescriptionValues.put(Locale.FRENCH,
				DebugProducerDataStoreImpl.COLOUR_DESCRIPTION_FR);

		colourLabelValues.put(Locale.GERMAN,
				DebugProducerDataStoreImpl.COLOUR_LABEL_DE);
		colourHintValues.put(Locale.GERMAN,
				DebugProducerDataStoreImpl.COLOUR_HINT_DE);
		colourDescriptionValues.put(Locale.GERMAN,
				DebugProducerDataStoreImpl.COLOUR_DESCRIPTION_DE);

		// This entry has the same shape as the resolution entry, but its XML type is xsd:int while
		// the Java type stays String.
		props.add(new PropertyDescriptionImpl(
				DebugProducerDataStoreImpl.COLOURS_PROPERTY_NAME, colourLabel,
				colourHint, colourDescription, String.class,
				DebugProducerDataStoreImpl.XSD_INT, true, false));

		// The credential entries pass null for the hint, so any reader of getHint on them must
		// handle null.
		props.add(new PropertyDescriptionImpl(
				DebugProducerDataStoreImpl.USERNAME_PROPERTY,
				new LocalizedStringImpl(
						DebugProducerDataStoreImpl.USERNAME_LABEL_EN, Locale.ENGLISH),
				null,
				new LocalizedStringImpl(
						DebugProducerDataStoreImpl.USERNAME_DESCRIPTION_EN,
						Locale.ENGLISH), String.class,
				DebugProducerDataStoreImpl.XSD_STRING_WITH_PREFIX, true, false));

		props.add(new PropertyDescriptionImpl(
				DebugProducerDataStoreImpl.PASSWORD_PROPERTY,
				new LocalizedStringImpl(
						DebugProducerDataStoreImpl.PASSWORD_LABEL_EN, Locale.ENGLISH),
				null,
				new LocalizedStringImpl(
						DebugProducerDataStoreImpl.PASSWORD_DESCRIPTION_EN,
						Locale.ENGLISH), String.class,
				DebugProducerDataStoreImpl.XSD_STRING_WITH_PREFIX, true, false));

		return props;
	}

	/**
	 * Logs each registration property name and value at FINE, or logs a single line when the map
	 * is null or empty. It then returns whatever the superclass register returns, and any
	 * WSRPFaultException comes from that call.
	 */
	@Override
	public IRegistrationDataContext register(
			IRegistrationData registrationData,
			IConfigurationContext configurationContext,
			IRequestContext requestContext) throws WSRPFaultException {
		final Map<QName, Object> regProps = registrationData
				.getRegistrationPropertyValues();
		if (regProps != null && regProps.size() > 0) {
			for (final QName name : regProps.keySet()) {
				DebugProducerDataStoreImpl.LOGGER.fine("Registration "
						+ "property: " + name + " -> "
						+ regProps.get(name));
			}
		} else {
			DebugProducerDataStoreImpl.LOGGER.fine("No registration properties"
					+ " set on register() call.");
		}
		return super.register(registrationData, configurationContext,
				requestContext);
	}

	/**
	 * Implementation of {@link ILocalizedString}.
	 */
	class LocalizedStringImpl implements ILocalizedString {
		/**
		 * The first entry is always the locale passed to the constructor, because the
		 * LinkedHashMap keeps locales in insertion order.
		 */
		private final Map<Locale, String> mValues = new LinkedHashMap<Locale, String>();

		LocalizedStringImpl(final String value, final Locale locale) {
			mValues.put(locale, value);
		}

		/**
		 * Returns the backing map itself, which is how callers add translations. Any change made
		 * through it is visible to every holder of this object.
		 */
		@Override
		public Map<Locale, String> getValues() {
			return mValues;
		}
	}

	/**
	 * Implementation of {@link IPropertyDescription}.
	 */
	class PropertyDescriptionImpl implements IPropertyDescription {
		/**
		 * All fields are final and set once in the constructor, but the localized strings they
		 * point to can still be edited through their maps.
		 */
		private final QName mName;
		private final ILocalizedString mLabel, mHint, mDescription;
		private final Class<?> mJavaType;
		private final QName mXmlType;
		private final boolean mIsModifiable;
		private final boolean mIsRequired;

		/**
		 * Stores the arguments as given, without checks. The hint may be null, as the credential
		 * descriptions pass it.
		 */
		PropertyDescriptionImpl(final QName name,
				final ILocalizedString label,
				final ILocalizedString hint,
				final ILocalizedString description,
				final Class<?> javaType,
				final QName xmlType,
				final boolean isModifiable,
				final boolean isRequired) {
			mName = name;
			mLabel = label;
			mHint = hint;
			mDescription = description;
			mJavaType = javaType;
			mXmlType = xmlType;
			mIsModifiable = isModifiable;
			mIsRequired = isRequired;
		}

		@Override
		public QName getName() {
			return mName;
		}

		@Override
		public ILocalizedString getLabel() {
			return mLabel;
		}

		@Override
		public ILocalizedString getHint() {
			return mHint;
		}

		@Override
		public Class<?> getJavaType() {
			return mJavaType;
		}

		@Override
		public QName getXmlType() {
			return mXmlType;
		}

		@Override
		public boolean isModifiable() {
			return mIsModifiable;
		}

		@Override
		public boolean isRequired() {
			return mIsRequired;
		}

		@Override
		public ILocalizedString getDescription() {
			return mDescription;
		}
	}
}
