package oracle.cloud.mobile.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.cloud.mobile.exception.ConfigParserException;
import oracle.cloud.mobile.logger.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The Config file is an important part to sucessfully perform all client initialisation for the 
 * different components. This class hepls to parse through the config file and populates them
 * in a HashMap.
 * 
 */
public class ConfigFileParser {
	
	private static final String TAG = ConfigFileParser.class.getSimpleName();
	/**
	 * Flat map from leaf tag name to trimmed text; same-named tags anywhere in a section overwrite
	 * each other, and the later one wins.
	 */
	private HashMap<String,String> mPropsMap;
	private Map<String, String> mOverridingProperties = null;
	/**
	 * The factory is shared, but parse calls reassign dBuilder, so one parser instance is not
	 * meant for concurrent parsing.
	 */
	private DocumentBuilderFactory dbFactory = createDocumentBuilderFactory();
	private DocumentBuilder dBuilder;
	
	public ConfigFileParser() {
		mPropsMap = new HashMap<String,String>();
	}
	
	/**
	 * Constructor. 'Overriding properties' is any set of properties,
	 * that override the ones in oracle_mobile_cloud_config.xml file, for
	 * example if the properties 'logging' is enabled = true everywhere, offline
	 * registration is enabled = false everywhere
	 * 
	 * Keys expected in this Map are the tag names
	 * 
	 * @param overridingProperties -
	 *            Properties that should override those in the main Config file.
	 *            The parser will move through the Config File and will over-ride
	 *            those values detected in this map, if any
	 */
	public ConfigFileParser(Map<String, String> overridingProperties) {
		mPropsMap = new HashMap<String, String>();
		mOverridingProperties = overridingProperties;
	}
	
	/** Creates a factory that refuses DOCTYPE declarations where the parser supports it. **/
	private static DocumentBuilderFactory createDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Refusing DOCTYPE blocks external entity and entity expansion processing. If a parser
			// lacks the feature, the default factory is kept.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		return factory;
	}
	
	/**
	 * Order matters: backend properties first, then overrides replace them, then defaults fill
	 * only the keys still missing, so an override set to "false" is kept.
	 */
	public void parseXML(InputStream xmlFile, String backendName) throws ParserConfigurationException, IOException, SAXException, IllegalArgumentException {
		dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(xmlFile);
		if(doc == null){
            throwConfigException ("MCS config file is corrupted or does not exist");
		}
		
		NodeList nList = doc.getElementsByTagName("mobileBackends");
		
		if(nList == null || nList.getLength() == 0){
            throwConfigException ("MCS config file is corrupted or does not exist");
		} else {
		    // Only the first mobileBackends element is searched.
		    nList = ((Element) nList.item(0)).getElementsByTagName("mobileBackend");
		    if(nList == null || nList.getLength() == 0){
	            throwConfigException ("MCS config file is corrupted or does not exist");
	        } else {
	            int backendIndex = getBackendIndex(nList, backendName);
	            Element tableElement = (Element) nList.item(backendIndex);
	            populateProperties(tableElement, true);
	        }
		}
		
		// Check for over-ridden properties
		if (mOverridingProperties != null) {
			for (String key : mOverridingProperties.keySet()) {
				mPropsMap.put(key, mOverridingProperties.get(key));
			}
		}
		
		populateDefaultProperties();
	}
	
	private void populateDefaultProperties (){
	    // Analytics, logger and HTTP logging are enabled unless configured otherwise
        if (!mPropsMap.containsKey(ConfigConstants.ENABLE_ANALYTICS)) {
            mPropsMap.put (ConfigConstants.ENABLE_ANALYTICS, "true");
        }
        if (!mPropsMap.containsKey(ConfigConstants.ENABLE_LOGGER)) {
            mPropsMap.put (ConfigConstants.ENABLE_LOGGER, "true");
        }
        if (!mPropsMap.containsKey(ConfigConstants.ENABLE_HTTP_LOG)) {
            mPropsMap.put (ConfigConstants.ENABLE_HTTP_LOG, "true");
        }
	}
	
	/**
	 * Requires exactly one backend marked default, even when a backend is requested by name.
	 * Returns the default's index for "default", otherwise the index of the last backend whose
	 * mbeName matches exactly. A null backendName throws NullPointerException.
	 */
	private int getBackendIndex(NodeList nList, String backendName) {
	    Element tableElement;
	    NodeList columnList;
	    Element columnElement;
	    int defaultCount = 0;
	    int defaultIndex = -1;
	    int backendIndex = -1;
	    boolean defaultRequest = false;
	    if(backendName.equals (ConfigConstants.DEFAULT_BACKEND)) {
	        defaultRequest = true;
	    }
	    
	    for (int i = 0; i < nList.getLength(); i++) {
            tableElement = (Element) nList.item(i);
            // getElementsByTagName looks through all descendants, so a nested default tag also
            // counts.
            columnList = tableElement.getElementsByTagName(ConfigConstants.DEFAULT_BACKEND);
	        if(columnList.getLength() > 0){
	            if(columnList.getLength() > 1){
	                Logger.warn(TAG, "Multiple default tags found. First tag will be used.");
	            }
	            columnElement = (Element) columnList.item(0);
	            if (Boolean.parseBoolean(columnElement.getTextContent())) {
	                defaultCount++;
	                defaultIndex = i;
	            }
	        }
	        if(defaultRequest){
	            continue;
	        }
	        columnList = tableElement.getElementsByTagName(ConfigConstants.BACKEND_NAME);
	        // Every backend needs an mbeName tag when a name is requested; without one item(0) is
	        // null and this throws.
	        columnElement = (Element) columnList.item(0);
	        if(columnElement.getTextContent().equals(backendName)){
	            backendIndex = i;
	        }
        }
	    
	    if(defaultCount != 1){
            throwConfigException("No or multiple default mobile backends found.");
        } else if (backendIndex == -1 && defaultRequest == false){
            throw new IllegalArgumentException ("Requested mobile backend not found." + "Please check your Config file.");
        }
	        
	    return defaultRequest?defaultIndex:backendIndex;
    }
	
	/**
	 * Errors are only printed, never thrown, so a missing or bad internal config leaves the map as
	 * it was.
	 */
	public void parseInternalConfig(InputStream configFile){ 
	    try {
	        dBuilder = dbFactory.newDocumentBuilder();
	        Document doc = dBuilder.parse(configFile);
	        NodeList nList = doc.getElementsByTagName ("defaultConfig");
	        if(nList != null && nList.getLength() != 0){
	            Element tableElement = (Element) nList.item(0);
	            populateProperties(tableElement, false);
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Only leaf elements are stored, keyed by tag name, so structure is flattened. The authType
	 * default is put before the loop, so a real tag would replace it; it is applied only to the
	 * main config.
	 */
	private void populateProperties(Element tableElement, boolean isMainConfig) {
	    if(isMainConfig){
    	    NodeList authType = tableElement.getElementsByTagName(ConfigConstants.AUTH_TYPE);
            if(authType.getLength() == 0){
                mPropsMap.put(ConfigConstants.AUTH_TYPE, "OAuth");
            }
	    }
	    NodeList columnList = tableElement.getElementsByTagName("*");
        for(int j = 0 ; j < columnList.getLength() ; j++){
            Node columnNode = columnList.item(j);
            Element columnElement = (Element) columnNode;
            if(!hasChildElements(columnElement)){
                String value = columnElement.getTextContent().trim();
                mPropsMap.put(columnElement.getTagName(), value);
            }
        }
    }
	
	private void throwConfigException(String message){
        // The message is joined with no separator.
        throw new ConfigParserException(message + "Please check your Config file.");
	}
	
	/**
	 * Used to retrieve the value for a property of type String.
	 * @param propName
	 * @return property value - null if property does not exist
	 */
	public String getString (String propName)
	{
		return mPropsMap.get(propName);
	}
	/**
	 * Loads the String values as Boolean.
	 * @param propName
	 * @return property value - false if property does not exist
	 */
	public boolean getBoolean (String propName) 
	{
		return Boolean.parseBoolean (mPropsMap.get(propName));
	}
	
	/**
	 * Used to retrieve the value for a property of type Integer.
	 * @param propName
	 * @return property value
	 * @throws NumberFormatException if the property does not exist or is not a number
	 */
	public int getInteger (String propName) 
	{
		// A missing key passes null to parseInt, which throws NumberFormatException, as do
		// non-numeric values.
		return Integer.parseInt(mPropsMap.get(propName));
	}
	
	/**
	 * Method to get the property values from the MCS Config file.
	 * @return HashMap
	 */
	public HashMap<String,String> getProperties (){
		// Returns the live map, so changes by callers alter later lookups.
		return mPropsMap;
	}
	
	/**
	 * Text, comment and attribute children do not count; only element children make a node
	 * non-leaf.
	 */
	public static boolean hasChildElements(Element el) {
	    NodeList children = el.getChildNodes();
	    for (int i = 0; i < children.getLength(); i++) {
	        if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
	            return true;
	        }
	    }
	    return false;
	}
}
