/*
 * Converts a data package model between its XML text and a tree of model objects, and scans a file
 * set against that tree to report which data instances are found and complete. Parsing starts at
 * the first DataPackage element and recurses: readGwDataObjectElement reads the fields every node
 * shares and calls readChildObjects, which sends each GwDataObject child by its xsi:type to the
 * reader for that kind, and that reader calls readGwDataObjectElement again. Writing mirrors this,
 * with writeGwDataObject choosing each child's writer by node type. Scanning finds key objects
 * through DataInstanceUtil and builds one DmFileData per key in scanFilesByMainFile. It then
 * builds a result tree and meta file path for each found instance and stores all per-key results
 * on the model.
 */
package com.garralin.adf.dms.config.filemodel.util;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.filepackage.model.ScanResultDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ScanResultItemDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ScanResultNodeDTO;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.entity.DmFileModel;
import com.garralin.adf.dms.config.filemodel.CustomNameRuler;
import com.garralin.adf.dms.config.filemodel.DataCompactPackage;
import com.garralin.adf.dms.config.filemodel.DataFile;
import com.garralin.adf.dms.config.filemodel.DataFolder;
import com.garralin.adf.dms.config.filemodel.DataPackage;
import com.garralin.adf.dms.config.filemodel.DatumModelDataObject;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.ScanFileParam;
import com.garralin.adf.dms.config.filemodel.ScanFileResultParam;
import com.garralin.adf.dms.config.filemodel.ScanInstanceParam;
import com.garralin.adf.dms.config.filemodel.ScanModelParam;
import com.garralin.adf.dms.config.filemodel.constant.CustomNameRulerTypeEnum;
import com.garralin.adf.dms.config.filemodel.constant.DataFileNameRulerEnum;
import com.garralin.adf.dms.config.filemodel.constant.DataFolderNameRulerEnum;
import com.garralin.adf.dms.config.filemodel.constant.DataPackageNameRulerEnum;
import com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.config.filemodel.constant.ModelNameRulerEnum;
import com.garralin.adf.gis.fs.IFileset;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All members are static and the logger is the only field, so calls share state only through the
 * objects passed in, chiefly the model inside ScanModelParam that collects scan results and error
 * messages.
 */
public class DatumDataModelUtil {

    private static final Logger log= LoggerFactory.getLogger(DatumDataModelUtil.class);

    public static DatumModelDataObject parseDataModel(DmFileModel model){
        // NUL characters are removed before parsing because XML 1.0 does not allow them and the
        // parser would reject the text; the cleaned text is then read as UTF-8 bytes.
        String strData = model.getObject().replace("\0", "");
        InputStream confXmlStream = new ByteArrayInputStream(strData.getBytes(StandardCharsets.UTF_8));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // With this feature set, any input that contains a DOCTYPE declaration fails with a
            // SAXException, which surfaces as the RuntimeException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory
                    .newDocumentBuilder();
            Document document = builder.parse(confXmlStream);
            // getElementsByTagName searches the whole document, so the first DataPackage element
            // in document order is used; if there is none, item(0) is null and readDataPackage
            // throws a NullPointerException on it.
            Element confXml = (Element) document.getElementsByTagName(DataPackage.class.getSimpleName()).item(0);
            DataPackage dataPackage = readDataPackage(confXml);
            // The id, name and description of the stored DmFileModel replace the values read from
            // the XML, so the entity record wins over the text.
            dataPackage.setId(model.getId());
            dataPackage.setName(model.getName());
            dataPackage.setDescription(model.getDesc());

            return dataPackage;
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new RuntimeException("xml\u89e3\u6790\u5931\u8d25:" + e.getMessage());
        }
    }

    /***
     * Serializes the data model into its XML form.
     *
     * @param dataObject data model
     * @return XML text
     */
    public static String convertToString(DatumModelDataObject dataObject) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            DocumentBuilder builder = factory
                    .newDocumentBuilder();
            // The builder is only used to create an empty document; nothing is parsed on this
            // path.
            Document document = builder.newDocument();
            // The xsi prefix is declared on the root because every child GwDataObject element
            // carries an xsi:type attribute, which readChildObjects later uses to pick its reader.
            Element rootElement = document.createElement(DataPackage.class.getSimpleName());
            rootElement.setAttribute("xmlns:xsi",
                    "http://www.w3.org/2001/XMLSchema-instance");
            rootElement.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            document.appendChild(rootElement);
            // writeDataPackage casts its argument to DataPackage, so passing any other
            // DatumModelDataObject throws ClassCastException.
            writeDataPackage(document, rootElement, dataObject);

            return writeDocToString(document);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("xml\u5e8f\u5217\u5316\u5931\u8d25:" + e.getMessage());
        }
    }

    /***
     * Scans a directory against the data model.
     *
     * @param dataPackage         data model
     * @param directory           directory to scan
     * @param needScanInvalidData whether invalid data is scanned too
     * @return scan result
     */
    public static ScanResultDTO scanFileData(DataPackage dataPackage,
                                             IFileset directory, boolean needScanInvalidData) {
        // scanAllCatalogDataByDataKey fills this DTO's counters and items in place and also hands
        // the per-key results to the model inside modelParam; it throws a RuntimeException when no
        // key object is found, so that case never returns an empty result.
        ScanResultDTO scanResultDTO = new ScanResultDTO();
        ScanModelParam modelParam = new ScanModelParam(dataPackage);
        modelParam.setNeedScanInvalid(needScanInvalidData);
        scanAllCatalogDataByDataKey(modelParam, directory, scanResultDTO);
        return scanResultDTO;
    }

    private static List<DatumModelDataObject> readChildObjects(Element childObjectsElement) {
        List<DatumModelDataObject> dataObjectList = new ArrayList<>();
        NodeList gwDataObjectList = childObjectsElement.getChildNodes();
        for (int i = 0; i < gwDataObjectList.getLength(); i++) {
            // Only direct children named GwDataObject are read; the whitespace text nodes between
            // elements are named #text and are skipped here.
            if(!"GwDataObject".equals(gwDataObjectList.item(i).getNodeName())){
                continue;
            }
            Element gwDataObject = (Element) gwDataObjectList.item(i);
            // An element whose xsi:type is missing or not one of these three is dropped, including
            // the empty GwDataObject that writeGwDataObject emits for a node type it has no case
            // for.
            String type = gwDataObject.getAttribute("xsi:type");
            switch (type) {
                case "DataCompactPackage":
                    dataObjectList.add(readDataCompactPackage(gwDataObject));
                    break;
                case "DataFolder":
                    dataObjectList.add(readDataFolder(gwDataObject));
                    break;
                case "DataFile":
                    dataObjectList.add(readDataFile(gwDataObject));
                    break;
                default:
                    break;
            }
        }
        return dataObjectList;
    }

    private static DataPackage readDataPackage(Element dataPackageElement) {
        // The shared fields and the whole child subtree are read first; readGwDataObjectElement
        // creates the DataPackage instance, so this cast matches the class name passed.
        DataPackage dataPackage = (DataPackage) readGwDataObjectElement(dataPackageElement, DataPackage.class.getSimpleName());

        // valueOf needs the exact constant name; a missing tag gives the fallback element, whose
        // text matches no constant, so valueOf throws IllegalArgumentException.
        ModelNameRulerEnum dataNameRuler = ModelNameRulerEnum.valueOf(getFirstChildElementsByTagName(dataPackageElement, "DataNameRuler").getTextContent());

        DataPackageNameRulerEnum packageNameRulerType = DataPackageNameRulerEnum.valueOf(getFirstChildElementsByTagName(dataPackageElement, "PackageNameRulerType").getTextContent());

        // parseBoolean reads anything other than a case-insensitive true, a missing tag included,
        // as false.
        Boolean related2RealFolder = Boolean.parseBoolean(getFirstChildElementsByTagName(dataPackageElement, "Related2RealFolder").getTextContent());

        dataPackage.setDataNameRuler(dataNameRuler);
        dataPackage.setPackageNameRulerType(packageNameRulerType);
        dataPackage.setRelated2RealFolder(related2RealFolder);
        return dataPackage;
    }

    private static DataCompactPackage readDataCompactPackage(Element dataCompactPackageElement) {
        DataCompactPackage compact = (DataCompactPackage) readGwDataObjectElement(dataCompactPackageElement, DataCompactPackage.class.getSimpleName());

        // PackageType is kept as raw text, while the folder name ruler text must match a
        // DataFolderNameRulerEnum constant.
        String packageType = getFirstChildElementsByTagName(dataCompactPackageElement, "PackageType").getTextContent();

        String folderNameRulerType = getFirstChildElementsByTagName(dataCompactPackageElement, "FolderNameRulerType").getTextContent();

        Boolean canBeEmpty = Boolean.parseBoolean(getFirstChildElementsByTagName(dataCompactPackageElement, "CanBeEmpty").getTextContent());

        Element rulerElement = getFirstChildElementsByTagName(dataCompactPackageElement, "CustomNameRuler");
        // A missing CustomNameRuler child still reaches readCustomNameRuler through the fallback
        // element, which then returns a ruler with no type set.
        CustomNameRuler ruler = rulerElement == null ? new CustomNameRuler() : readCustomNameRuler(rulerElement);

        compact.setPackageType(packageType);
        compact.setFolderNameRulerType(DataFolderNameRulerEnum.valueOf(folderNameRulerType));
        compact.setCanBeEmpty(canBeEmpty);
        compact.setCustomNameRuler(ruler);

        return compact;
    }

    private static DataFolder readDataFolder(Element dataFolderElement) {
        DataFolder folder = (DataFolder) readGwDataObjectElement(dataFolderElement, DataFolder.class.getSimpleName());

        String folderNameRulerType = getFirstChildElementsByTagName(dataFolderElement, "FolderNameRulerType").getTextContent();

        Boolean containsSubFoldersAndFiles = Boolean.parseBoolean(getFirstChildElementsByTagName(dataFolderElement, "ContainsSubFoldersAndFiles").getTextContent());

        Boolean canBeEmpty = Boolean.parseBoolean(getFirstChildElementsByTagName(dataFolderElement, "CanBeEmpty").getTextContent());

        Element rulerElement = getFirstChildElementsByTagName(dataFolderElement, "CustomNameRuler");
        CustomNameRuler ruler = rulerElement == null ? new CustomNameRuler() : readCustomNameRuler(rulerElement);

        folder.setFolderNameRulerType(DataFolderNameRulerEnum.valueOf(folderNameRulerType));
        folder.setContainsSubFoldersAndFiles(containsSubFoldersAndFiles);
        folder.setCanBeEmpty(canBeEmpty);
        folder.setCustomNameRuler(ruler);
        return folder;
    }

    private static DataFile readDataFile(Element dataFileElement) {
        DataFile dataFile = (DataFile) readGwDataObjectElement(dataFileElement, DataFile.class.getSimpleName());
        // A DataFile reads only these single-value fields; the FileExtensionCollection and
        // FileNameRulerCustomString elements that writeDataFile emits are not read back.
        String dataFormat = getFirstChildElementsByTagName(dataFileElement, "DataFormat").getTextContent();

        String fileExtension = getFirstChildElementsByTagName(dataFileElement, "FileExtension").getTextContent();

        Boolean isCompression = Boolean.parseBoolean(getFirstChildElementsByTagName(dataFileElement, "IsCompression").getTextContent());

        String fileNameRuler = getFirstChildElementsByTagName(dataFileElement, "FileNameRuler").getTextContent();

        Element rulerElement = getFirstChildElementsByTagName(dataFileElement, "CustomNameRuler");
        CustomNameRuler ruler = rulerElement == null ? new CustomNameRuler() : readCustomNameRuler(rulerElement);

        dataFile.setDataFormat(dataFormat);
        dataFile.setFileExtension(fileExtension);
        dataFile.setIsCompression(isCompression);
        dataFile.setFileNameRuler(DataFileNameRulerEnum.valueOf(fileNameRuler));
        dataFile.setCustomNameRuler(ruler);

        return dataFile;
    }


    private static DatumModelDataObject readGwDataObjectElement(Element gwDataObjectElement, String className) {
        DatumModelDataObject gwDataObject;
        // The switch keys on the class name from the caller, not on the element's xsi:type, so
        // each reader gets the subclass it casts to; an unknown name gives a plain
        // DatumModelDataObject.
        switch (className) {
            case "DataPackage":
                gwDataObject = new DataPackage();
                break;
            case "DataCompactPackage":
                gwDataObject = new DataCompactPackage();
                break;
            case "DataFolder":
                gwDataObject = new DataFolder();
                break;
            case "DataFile":
                gwDataObject = new DataFile();
                break;
            default:
                gwDataObject = new DatumModelDataObject();
        }
        // Each field is taken from a direct child only, so the ID or Name of a nested GwDataObject
        // inside ChildObjects is never picked up for this node.
        String id = getFirstChildElementsByTagName(gwDataObjectElement, "ID").getTextContent();
        String name = getFirstChildElementsByTagName(gwDataObjectElement, "Name").getTextContent();
        String description = getFirstChildElementsByTagName(gwDataObjectElement, "Description").getTextContent();

        Element propertiesElement = getFirstChildElementsByTagName(gwDataObjectElement, "Properties");
        List<String> propertyList = new ArrayList<>();
        // Every child node of Properties whose text is not blank becomes one property, whatever
        // its tag name; this drops the whitespace text nodes that indentation puts between the
        // string elements.
        NodeList propertyNodeList = propertiesElement.getChildNodes();
        for (int i = 0; i < propertyNodeList.getLength(); i++) {
            if (!StringUtil.isEmptyOrWhiteSpace(propertyNodeList.item(i).getTextContent())) {
                propertyList.add(propertyNodeList.item(i).getTextContent());
            }
        }
        Boolean isDataKey = Boolean.parseBoolean(getFirstChildElementsByTagName(gwDataObjectElement, "IsDataKey").getTextContent());
        Boolean necessary = Boolean.parseBoolean(getFirstChildElementsByTagName(gwDataObjectElement, "Necessary").getTextContent());

        Element childObjectsElement = getFirstChildElementsByTagName(gwDataObjectElement, "ChildObjects");
        // This call recurses through readChildObjects into the reader of each child type, so the
        // whole subtree is built before this node's remaining fields are set.
        List<DatumModelDataObject> childObjects = readChildObjects(childObjectsElement);
        String groupName = getFirstChildElementsByTagName(gwDataObjectElement, "GroupName").getTextContent();
        // Depth must be an integer; a missing Depth tag or non-numeric text throws
        // NumberFormatException, as does a non-numeric ID in Long.valueOf below.
        Integer depth = Integer.parseInt(getFirstChildElementsByTagName(gwDataObjectElement, "Depth").getTextContent());

        gwDataObject.setId(Long.valueOf(id));
        gwDataObject.setName(name);
        gwDataObject.setDescription(description);
        gwDataObject.setProperties(propertyList);
        gwDataObject.setIsDataKey(isDataKey);
        gwDataObject.setNecessary(necessary);
        // The list is created only when the new object has none, so children are appended to any
        // list its constructor already made.
        if (gwDataObject.getChildren() == null) {
            gwDataObject.setChildren(new ArrayList<>());
        }

        gwDataObject.setGroupName(groupName);
        gwDataObject.setDepth(depth);

        // Each child gets its parent link here, so the tree returned by parseDataModel can be
        // walked both down and up.
        childObjects.forEach(c -> {
            gwDataObject.getChildren().add(c);
            c.setParentObject(gwDataObject);
        });

        return gwDataObject;
    }

    private static CustomNameRuler readCustomNameRuler(Element rulerElement) {
        CustomNameRuler ruler = new CustomNameRuler();
        // When the Type text is empty the ruler keeps the defaults of a new CustomNameRuler and
        // its CustomString is ignored as well; otherwise Type must name a CustomNameRulerTypeEnum
        // constant.
        String type = getFirstChildElementsByTagName(rulerElement, "Type").getTextContent();
        String customString = getFirstChildElementsByTagName(rulerElement, "CustomString").getTextContent();
        if (StringUtil.isNotEmpty(type)) {
            ruler.setType(CustomNameRulerTypeEnum.valueOf(type));
            ruler.setCustomString(customString);
        }
        return ruler;
    }

    private static String writeDocToString(Document document) {
        String xmlString = "";

        // A null document yields an empty string instead of an exception.
        if (document != null) {

            StringWriter writer = new StringWriter();

            StreamResult streamResult = new StreamResult(writer);

            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            try {
                Transformer transformer = factory.newTransformer();
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

                transformer.setOutputProperty(OutputKeys.INDENT, "yes");

                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                // Only the document element is transformed, with indentation on and UTF-8 declared
                // as the output encoding; the whole text is collected in the StringWriter.
                transformer.transform(new DOMSource(document.getDocumentElement()), streamResult);
                xmlString = streamResult.getWriter().toString();
                writer.close();

            } catch (Exception e) {
                // Any failure here, TransformerException included, is rethrown as a
                // RuntimeException carrying only the cause's message.
                throw new RuntimeException("xml\u5e8f\u5217\u5316\u5931\u8d25:" + e.getMessage());
            }

        }

        return xmlString;
    }

    private static void writeGwDataObject(Document document, Element rootElement, DatumModelDataObject dataObject) {
        // The ID is written as its decimal text, which readGwDataObjectElement parses back with
        // Long.valueOf.
        appendElement(document, rootElement, "ID", dataObject.getId() + "");
        appendElement(document, rootElement, "Name", dataObject.getName());
        appendElement(document, rootElement, "Description", dataObject.getDescription());

        // Properties is always written, empty when there are none, so the reader always finds it;
        // each value becomes its own string child element.
        Element propertiesElement = document.createElement("Properties");
        if (dataObject.getProperties().size() > 0) {
            for (String item : dataObject.getProperties()) {
                Element stringElement = document.createElement("string");
                stringElement.setTextContent(item);
                propertiesElement.appendChild(stringElement);
            }
        }
        rootElement.appendChild(propertiesElement);

        // These flags are unboxed from Boolean getters, so they must be set before writing.
        appendElement(document, rootElement, "IsDataKey", dataObject.getIsDataKey() ? "true" : "false");
        appendElement(document, rootElement, "Necessary", dataObject.getNecessary() ? "true" : "false");

        Element childObjectsElement = document.createElement("ChildObjects");
        if (dataObject.getChildren().size() > 0) {
            for (DatumModelDataObject item : dataObject.getChildren()) {
                // Each child gets a GwDataObject element whose xsi:type names its subclass, and
                // the matching writer adds that subclass's fields; for any other node type an
                // empty element without xsi:type is still appended, and readChildObjects skips it
                // on reading.
                Element dataObjectElement = document.createElement("GwDataObject");
                // node type: 0 = data file, 1 = data folder, 5 = compact package
                switch (item.getNodeType()) {
                    case 0:
                        dataObjectElement.setAttribute("xsi:type", "DataFile");
                        writeDataFile(document, dataObjectElement, item);
                        break;
                    case 1:
                        dataObjectElement.setAttribute("xsi:type", "DataFolder");
                        writeDataFolder(document, dataObjectElement, item);
                        break;
                    case 5:
                        dataObjectElement.setAttribute("xsi:type", "DataCompactPackage");
                        writeDataCompactPackage(document, dataObjectElement, item);
                        break;
                    default:
                        break;
                }
                childObjectsElement.appendChild(dataObjectElement);
            }
        }
        rootElement.appendChild(childObjectsElement);
        appendElement(document, rootElement, "GroupName", dataObject.getGroupName());
        // Depth is written with toString, so it must be set on every node.
        appendElement(document, rootElement, "Depth", dataObject.getDepth().toString());
    }

    private static void writeDataPackage(Document document, Element rootElement, DatumModelDataObject dataObject) {
        // The shared fields go first and the DataPackage-only fields follow them.
        writeGwDataObject(document, rootElement, dataObject);
        DataPackage dataPackage = (DataPackage) dataObject;

        // IdentityType is always written with the fixed value MainDataFile, and readDataPackage
        // does not read it back.
        appendElement(document, rootElement, "IdentityType", "MainDataFile");
        appendElement(document, rootElement, "DataNameRuler", dataPackage.getDataNameRuler().toString());
        appendElement(document, rootElement, "PackageNameRulerType", dataPackage.getPackageNameRulerType().toString());
        appendElement(document, rootElement, "Related2RealFolder", dataPackage.getRelated2RealFolder() ? "true" : "false");
    }

    private static void writeDataCompactPackage(Document document, Element rootElement, DatumModelDataObject dataObject) {
        writeGwDataObject(document, rootElement, dataObject);

        // The cast matches the node type 5 branch in writeGwDataObject, the only place that calls
        // this writer.
        DataCompactPackage dataCompactPackage = (DataCompactPackage) dataObject;

        appendElement(document, rootElement, "PackageType", dataCompactPackage.getPackageType());
        appendElement(document, rootElement, "FolderNameRulerType", dataCompactPackage.getFolderNameRulerType().toString());
        // Here the ruler comes before CanBeEmpty, while writeDataFile writes it last; the reader
        // looks fields up by name, so it accepts either order.
        writeCustomNameRuler(document, rootElement, dataCompactPackage.getCustomNameRuler());
        appendElement(document, rootElement, "CanBeEmpty", dataCompactPackage.getCanBeEmpty() ? "true" : "false");
    }

    private static void writeDataFolder(Document document, Element rootElement, DatumModelDataObject dataObject) {
        writeGwDataObject(document, rootElement, dataObject);
        DataFolder dataFolder = (DataFolder) dataObject;
        appendElement(document, rootElement, "FolderNameRulerType", dataFolder.getFolderNameRulerType().toString());
        appendElement(document, rootElement, "ContainsSubFoldersAndFiles", dataFolder.getContainsSubFoldersAndFiles() ? "true" : "false");
        writeCustomNameRuler(document, rootElement, dataFolder.getCustomNameRuler());
        appendElement(document, rootElement, "CanBeEmpty", dataFolder.getCanBeEmpty() ? "true" : "false");
    }

    private static void writeDataFile(Document document, Element rootElement, DatumModelDataObject dataObject) {
        writeGwDataObject(document, rootElement, dataObject);
        DataFile dataFile = (DataFile) dataObject;
        appendElement(document, rootElement, "DataFormat", dataFile.getDataFormat());
        appendElement(document, rootElement, "FileExtension", dataFile.getFileExtension());

        // <FileExtensionCollection/>
        Element fileExtensionElement = document.createElement("FileExtensionCollection");
        // getFileExtensionCollection must return a list, even an empty one; each entry becomes a
        // string child, in the same layout as Properties.
        for (String item : dataFile.getFileExtensionCollection()) {
            Element stringElement = document.createElement("string");
            stringElement.setTextContent(item);
            fileExtensionElement.appendChild(stringElement);
        }
        rootElement.appendChild(fileExtensionElement);
        appendElement(document, rootElement, "IsCompression", dataFile.getIsCompression() ? "true" : "false");
        appendElement(document, rootElement, "FileNameRuler", dataFile.getFileNameRuler().toString());
        // empty <FileNameRulerCustomString/>
        Element fileNameRulerCustomStringElement = document.createElement("FileNameRulerCustomString");
        rootElement.appendChild(fileNameRulerCustomStringElement);
        writeCustomNameRuler(document, rootElement, dataFile.getCustomNameRuler());
    }

    private static void writeCustomNameRuler(Document document, Element rootElement, CustomNameRuler ruler) {
        // A null ruler writes no CustomNameRuler element, and on reading the missing element gives
        // a ruler with no type; a non-null ruler needs a non-null type, since toString is called
        // on it.
        if (ruler != null) {
            Element customNameRulerElement = document.createElement("CustomNameRuler");
            // <Type>...</Type>
            Element rulerTypeElement = document.createElement("Type");
            rulerTypeElement.setTextContent(ruler.getType().toString());
            customNameRulerElement.appendChild(rulerTypeElement);
            // <CustomString>...</CustomString>
            Element customStringElement = document.createElement("CustomString");
            customStringElement.setTextContent(ruler.getCustomString());
            customNameRulerElement.appendChild(customStringElement);
            rootElement.appendChild(customNameRulerElement);
        }
    }

    /**
     * Appends a child element with the given text.
     *
     * @param document
     * @param pElement    parent element
     * @param tagName     child tag name
     * @param textContent child text
     */
    private static void appendElement(Document document, Element pElement, String tagName, String textContent) {
        Element element = document.createElement(tagName);
        element.setTextContent(textContent);
        pElement.appendChild(element);
    }

    /**
     * Returns the first direct child with the given tag name, or an empty detached element if there is none.
     *
     * @param element parent element
     * @param tagName tag name
     * @return first matching child
     */
    private static Element getFirstChildElementsByTagName(Element element, String tagName) {
        // Only direct children are checked, unlike getElementsByTagName, and text nodes never
        // match because their node name is #text, so the cast to Element holds for the tag names
        // used here.
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (tagName.equals(nodeList.item(i).getNodeName())) {
                return (Element) nodeList.item(i);
            }
        }
        // The fallback element is created by the owner document but never attached, so it has no
        // children or text; getChildNodes on it gives an empty list, so a missing Properties or
        // ChildObjects comes out empty.
        return element.getOwnerDocument().createElement("temp");
    }

    /***
     * Finds the key objects of the model in the folder and scans the data belonging to each of them.
     *
     * @param modelParam    model scan parameters
     * @param folder        root folder of the scan
     * @param scanResultDTO receives the scan result
     */
    private static void scanAllCatalogDataByDataKey(ScanModelParam modelParam, IFileset folder,
                                                   ScanResultDTO scanResultDTO) {
        IFileset[] keyArray = null;
        log.debug("\u5f00\u59cb\u626b\u63cf\uff1a" + (folder == null ? "" : folder.getFullPath()));
        // Counters and the item list are reset before the search, so a DTO used for an earlier
        // scan keeps none of its old items.
        scanResultDTO.setDataCount(0l);
        scanResultDTO.setInvalidCount(0l);
        scanResultDTO.setScanResultItems(new ArrayList<>());
        // The model's key object type decides which DataInstanceUtil search finds the key objects;
        // a type without a case leaves keyArray null and ends in the exception below.
        switch (modelParam.getKeyObjType()) {
            case DataFile:
                keyArray = DataInstanceUtil.scanMainDataFiles(modelParam, folder);
                break;

            case CompactPackage:
                keyArray = DataInstanceUtil.scanMainCompactPackage(modelParam, folder);
                break;

            case DataFolder:
                log.debug("\u4e3b\u6570\u636e\u7c7b\u578b\u4e3a\u6587\u4ef6\u5939\uff01");
                keyArray = DataInstanceUtil.scanMainDataFolders(modelParam, folder);
                break;

            case DataPackage:
                keyArray = DataInstanceUtil.scanMainDataPackages(modelParam, folder);
                break;

            default:
                break;
        }

        // Finding no key object is an error, not an empty result: the scan logs and stops with a
        // RuntimeException.
        if (keyArray == null || keyArray.length == 0) {
            log.error("\u672a\u627e\u5230\u4e3b\u6570\u636e\u6587\u4ef6!");
            throw new RuntimeException("\u672a\u627e\u5230\u4e3b\u6570\u636e\u6587\u4ef6!");
        }

        int max = keyArray.length;
        log.debug("\u4e3b\u6570\u636e\u6587\u4ef6\u6570\u91cf\uff1a" + max);

        // The keys are copied into a mutable list and taken from the front, so they are processed
        // in the order the search returned them.
        List<IFileset> files = new ArrayList<>(Arrays.asList(keyArray));
        Integer index = 0;
        Boolean withinFolders = modelParam.getParentFoldersOfKeyObj().size() > 0;
        Boolean folderValid = true;
        String[] parentFolders = null;
        int pfIndex = -1;

        List<ScanFileResultParam> scanFileResultParams = new ArrayList<ScanFileResultParam>();

        int count = keyArray.length;

        // One ScanFileParam serves every key: it holds the scan root and the model, and with
        // isPackageType false scanFilesByMainFile creates a new DmFileData for each key.
        ScanFileParam scanFileParam = new ScanFileParam();
        scanFileParam.setFolder(folder);
        scanFileParam.setModelParam(modelParam);
        scanFileParam.setIsPackageType(false);
        scanFileParam.setVirRealPackages(null);

        long newDataCount = 0;
        long invalidCount = 0;

        while (files.size() > 0) {

            IFileset keyPath = files.get(0);
            files.remove(keyPath);

            // Null entries from the search are skipped without adding a result.
            if (keyPath == null) {
                continue;
            }

            log.debug("\u5f00\u59cb\u626b\u63cf\uff1a" + keyPath.getFullPath());
            // Every non-null key adds a result to the list, even when scanFilesByMainFile returned
            // early with an empty main path.
            ScanFileResultParam resultParam = scanFilesByMainFile(scanFileParam, keyPath);

            scanFileResultParams.add(resultParam);
            // Only results with a main path count as data, and scanFilesByMainFile leaves it empty
            // when no package path could be found. For example, three keys where one has no
            // package path and one is incomplete give a data count of 2 and an invalid count of 1.
            if (StringUtil.isNotEmpty(resultParam.getMainFilePath())) {
                newDataCount++;
                DmFileData data = resultParam.getData();
                ScanResultItemDTO resultItemDTO = new ScanResultItemDTO();
                if (data != null) {
                    resultItemDTO.setDataName(data.getDataName());
                    resultItemDTO.setMainFilePath(data.getMainPath());
                }

                // The status is one of two fixed strings, chosen by whether the scan result for
                // this key is complete.
                resultItemDTO.setCheckStatus(resultParam.getScanResult() ? "\u5b8c\u6574" : "\u4e0d\u5b8c\u6574");
                resultItemDTO.setMetaFilePath(getMetaFilePath(data, modelParam));
                // The tree is built from the model root for each instance, so every item carries
                // the whole model structure marked with what this instance contains.
                resultItemDTO.setResultTree(createResultTree(modelParam.getModel(), data, modelParam));
                scanResultDTO.getScanResultItems().add(resultItemDTO);
                if (!resultParam.getScanResult()) {
                    invalidCount++;
                }
            }
        }
        // All per-key results of this scan, counted or not, are handed to the model together once
        // the loop ends.
        modelParam.getModel().setScanFileResultParams(scanFileResultParams);
        scanResultDTO.setDataCount(newDataCount);
        scanResultDTO.setInvalidCount(invalidCount);
    }

    /***
     * Scans the data that belongs to one key object.
     *
     * @param param    scan parameters
     * @param keyPath  key object path
     * @return scan result of this data
     */
    public static ScanFileResultParam scanFilesByMainFile(ScanFileParam param,
                                                          IFileset keyPath) {

        IFileset folder = param.getFolder();
        ScanModelParam modelParam = param.getModelParam();
        Boolean isPackageType = param.getIsPackageType();
        param.getVirRealPackages();
        boolean flg = false;
        // The result starts as not found, with no data, an incomplete status and an empty main
        // path; the early returns below hand back exactly this state, which
        // scanAllCatalogDataByDataKey does not count.
        ScanFileResultParam resultParam = new ScanFileResultParam();
        resultParam.setData(null);
        resultParam.setScanResult(false);
        resultParam.setMainFilePath("");

        Boolean withinFolders = modelParam.getParentFoldersOfKeyObj().size() > 0;
        Boolean folderValid = true;
        List<String> parentFolders = new ArrayList<>();
        int pfIndex = -1;
        DmFileData data = null;

        ScanInstanceParam insParam = null;
        if (keyPath == null) {
            return resultParam;
        }

        insParam = new ScanInstanceParam(keyPath, modelParam,  folder);
        // ScanInstanceParam resolves this key's package path against the scan root; without one
        // the key is left unscanned.
        if (insParam.getPacPath() == null) {
            return resultParam;
        }

        // check the parent folders of the key object, walking up from its direct parent
        if (withinFolders) {
            folderValid = true;
            // The path is normalized to forward slashes and split into segments; the last segment
            // is the key itself, so the index starts at its direct parent. For D:\root\a\b\key.tif
            // the segments are D:, root, a, b and key.tif, the index starts at 3, and the first
            // two folders are checked against b and then a.
            String realKeyPath = keyPath.getFullPath().replace("\\", "/");
            parentFolders = new ArrayList<>(Arrays.asList(realKeyPath.split("/")));
            pfIndex = parentFolders.size() - 2;

            // The model's parent folders are compared with the path one level further up per
            // folder, so they must be listed from the nearest parent outward; the first mismatch
            // marks the folder chain invalid and ends the check.
            for (DataFolder df : modelParam.getParentFoldersOfKeyObj()) {
                if (!DataInstanceUtil.checkFolder(df, parentFolders.get(pfIndex--),
                        insParam.getPacPath().getName(), insParam.getKeyName())) {
                    folderValid = false;
                    break;
                }
            }
        }

        // With a package-type parameter no data object is created and null is passed to the
        // construction below; scanAllCatalogDataByDataKey always sets this flag to false.
        if (!isPackageType) {
            data = new DmFileData();
        }

        // Construction runs even when the folder check failed, so the data is still filled in; a
        // key type with no case here, DataPackage among them, leaves flg false.
        switch (modelParam.getKeyObjType()) {
            case DataFile:
                flg = DataInstanceUtil.constructCatalogDataByMainFile(modelParam, insParam, data);
                break;

            case CompactPackage:
                flg = DataInstanceUtil.constructCatalogDataByMainCompactPackage(modelParam, insParam, data);
                break;

            case DataFolder:
                flg = DataInstanceUtil.constructCatalogDataByMainFolder(modelParam, insParam, data);
                break;

            default:
                break;
        }
        // This key's error messages are added to the model only when construction failed; a folder
        // mismatch alone adds none.
        if(!flg){
            modelParam.getModel().getScanErrorMessages().addAll(insParam.getScanErrorMsgList());
        }

        resultParam.setData(data);
        // The instance is complete only when construction succeeded and the parent folders
        // matched.
        resultParam.setScanResult(flg && folderValid);
        resultParam.setMainFilePath(keyPath.getFullPath());
        return resultParam;
    }


    private static ScanResultNodeDTO createResultTree(DatumModelDataObject node, DmFileData data, ScanModelParam modelParam) {

        // One result node is made for each model node, recursing through the children, with marker
        // nodes added under data files and folders.
        ScanResultNodeDTO resultNodeDTO = new ScanResultNodeDTO();
        resultNodeDTO.setPath(node.getPathWithoutModelName());
        resultNodeDTO.setName(node.getName());
        resultNodeDTO.setNodeType(node.getNodeType());
        resultNodeDTO.setChildren(new ArrayList<>());
        DataPackage model = modelParam.getModel();
        // A scanned file counts for a data file node when its package path, joined under the
        // model's path, equals the node's path exactly, so files in deeper folders are not
        // counted. For example, with model path m, node path m/docs and package paths docs and
        // docs/x, only docs matches.
        if (node.getNodeType()== 0) {
            ScanResultNodeDTO resultNode = new ScanResultNodeDTO();
            resultNode.setPath(Paths.get(node.getPathWithoutModelName(), "result").toFile().getPath());

            // Both sides go through Paths and toFile().getPath(), which gives them the platform's
            // separator form so the string comparison is consistent.
            String pakPath = Paths.get(node.getPathWithoutModelName()).toFile().getPath();
            List<FileDataUnit> resultFiles = data.getFiles().stream().filter(f ->
                    Paths.get(model.getPathWithoutModelName(), f.getPackagePath()).toFile().getPath().equals(pakPath)).collect(Collectors.toList());
            // Found files add a marker child of node type 10 whose name includes the count; when
            // none are found, a marker of node type 9 is added only for a necessary file, and an
            // optional missing file adds nothing.
            if (resultFiles.size() > 0) {
                resultNode.setNodeType(10);
                resultNode.setName(String.format("\u626b\u63cf\u5230%d\u4e2a\u6587\u4ef6", resultFiles.size()));
                resultNodeDTO.getChildren().add(resultNode);
            } else {
                if (((DataFile) node).getNecessary()) {
                    resultNode.setNodeType(9);
                    resultNode.setName("<\u6587\u4ef6\u7f3a\u5931>");
                    resultNodeDTO.getChildren().add(resultNode);
                }
            }
        }
        if (node.getNodeType() == 1) {
            // Folders that may be empty get no check; for the others the same exact path match is
            // used, so a folder whose files all lie in its subfolders still gets the node type 9
            // marker.
            if (!((DataFolder) node).getCanBeEmpty()) {
                // a folder that must not be empty is missing when no scanned file lies in it
                String pakPath = Paths.get(node.getPathWithoutModelName()).toFile().getPath();
                List<FileDataUnit> resultFiles = data.getFiles().stream().filter(f ->
                        Paths.get(model.getPathWithoutModelName(), f.getPackagePath()).toFile().getPath().equals(pakPath)).collect(Collectors.toList());
                if (resultFiles.size() == 0) {
                    ScanResultNodeDTO resultNode = new ScanResultNodeDTO();
                    resultNode.setPath(Paths.get(node.getPathWithoutModelName(), "result").toFile().getPath());
                    resultNode.setNodeType(9);
                    resultNode.setName("<\u6587\u4ef6\u5939\u7f3a\u5931>");
                    resultNodeDTO.getChildren().add(resultNode);
                }
            }
        }

        // Child trees are appended after any marker node, so a marker, when present, is always the
        // first child.
        if (node.getChildren() != null && node.getChildren().size() > 0) {
            for (DatumModelDataObject item : node.getChildren()) {
                resultNodeDTO.getChildren().add(createResultTree(item, data, modelParam));
            }
        }
        return resultNodeDTO;
    }

    private static String getMetaFilePath(DmFileData data, ScanModelParam modelParam) {
        // The DataFile nodes of the whole model that carry the CKMetaFile property are collected
        // first, walking from the model root.
        List<DataFile> dataFiles = new ArrayList<>();
        getDataFileByProperty(modelParam.getModel(), "CKMetaFile", dataFiles);
        StringBuilder path = new StringBuilder();
        for (DataFile item : dataFiles) {
            String pakPath = Paths.get(item.getPathWithoutModelName()).toFile().getPath();
            List<FileDataUnit> resultFiles = data.getFiles().stream().filter(f ->
                    Paths.get(modelParam.getModel().getPathWithoutModelName(), f.getPackagePath()).toFile().getPath().equals(pakPath)).collect(Collectors.toList());

            // The source locations of all matching files are appended without a separator, so two
            // matches run together in one string.
            for (FileDataUnit fileDataUnit : resultFiles) {
                path.append(fileDataUnit.getFileSourceLocation());
            }
        }
        String metaPath=path.toString();
        // When nothing matched, a fixed fallback string is returned instead of an empty one.
        if(StringUtil.isEmpty(metaPath)) {
            metaPath = "\u65e0";
        }
        return metaPath;
    }

    private static void getDataFileByProperty(DatumModelDataObject dataObject, String propertyKey, List<DataFile> files) {
        // The search descends only through non-file nodes; a DataFile is a leaf here, so any
        // children it has are not searched.
        FileModelNodeTypeEnum dataType = FileModelNodeTypeEnum.getByValue(dataObject.getNodeType());
        if (dataType == FileModelNodeTypeEnum.DataFile) {
            DataFile dataFile = (DataFile) dataObject;
            if (dataFile.getProperties().contains(propertyKey)) {
                files.add(dataFile);
            }
        } else {
            for (DatumModelDataObject object : dataObject.getChildren()) {
                // Parent links are set as the walk goes, so every node it reaches below the root
                // points back to the node it was reached from.
                object.setParentObject(dataObject);
                getDataFileByProperty(object, propertyKey, files);
            }
        }
    }
}
