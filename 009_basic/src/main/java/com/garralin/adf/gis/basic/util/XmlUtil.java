/*
 * Provides DOM helpers built on one shared DocumentBuilderFactory, which has DOCTYPE declarations
 * disabled, and one shared XPath instance. A new DocumentBuilder is drawn from the factory for
 * each create or parse call. Documents are built with appendElement, queried with the find methods
 * and serialised with toXmlString or write2File. The query methods catch every exception, log it,
 * and return null, or NaN for the double variant, instead of throwing. Serialisation creates a
 * fresh TransformerFactory with external DTD and stylesheet access blocked for each call.
 */
package com.garralin.adf.gis.basic.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {
    private final static Logger logger = LoggerFactory.getLogger(XmlUtil.class);

    static private DocumentBuilderFactory documentBuilderFactory;
    static private XPath xPath;

    static {
        try {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Disallowing DOCTYPE makes any parse of a document containing a DTD fail. If the
            // feature were rejected, the factory would already be assigned and would stay usable
            // without it.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        xPath = XPathFactory.newInstance().newXPath();
    }

    /**
     * 创建文档对象
     * @return 新建的文档对象
     * @throws ParserConfigurationException
     */
    static public Document createDocument() throws ParserConfigurationException {
        // The document is marked standalone before being returned, so the transformer reflects
        // that flag when the document is serialised.
        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
        Document doc = builder.newDocument();
        doc.setXmlStandalone(true);

        return doc;
    }

    /**
     * 从字符串中加载文档
     * @param strXml XML字符串
     * @return 文档对象
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     */
    static public Document readDocumentFromStr(String strXml) throws ParserConfigurationException, IOException, SAXException {
        StringReader sr = new StringReader(strXml);
        InputSource is = new InputSource(sr);
        // A fresh builder is taken from the shared factory for each parse rather than being held
        // in a field.
        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
        return builder.parse(is);
    }

    /**
     * 从文件中加载文档
     * @param file XML文件
     * @return 文档对象
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     */
    static public Document readDocumentFromFile(File file) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
        return builder.parse(file);
    }

    /**
     * 附加一个元素
     * @param pEleParent 父元素
     * @param strName 追加元素的名称
     * @param oText 追加元素显示的文本（此方法会自动转换为字符串调用toString）
     * @return 追加的元素
     */
    static public Element appendElement(Element pEleParent, String strName, Object oText) {
        Document doc = pEleParent.getOwnerDocument();
        Element pEleChild = doc.createElement(strName);
        // With a null value the element is still created and appended, but without text content.
        if(oText != null) {
            pEleChild.setTextContent(oText.toString());
        }
        pEleParent.appendChild(pEleChild);
        return pEleChild;
    }

    /**
     * 查找首先符合条件的节点
     * @param pXmlNode 被查找的节点
     * @param strXpath 查找的XPATH表达式
     * @return 返回首先找到的节点
     */
    static public Node findfirstNode(Node pXmlNode, String strXpath) {
        try {
            // XPath NODE evaluation returns the first match in document order, or null when
            // nothing matches, so null covers both no match and an error.
            return (Node) xPath.evaluate(strXpath, pXmlNode, XPathConstants.NODE);
        }
        catch (Exception e) {
            logger.error(strXpath + " 查找异常", e);
            return null;
        }
    }

    /**
     * 查找符合条件的所有节点
     * @param pXmlNode 被查找的节点
     * @param strXpath 查找的XPATH表达式
     * @return 返回符合条件的所有节点
     */
    static public NodeList findNodeList(Node pXmlNode, String strXpath) {
        try {
            return (NodeList) xPath.evaluate(strXpath, pXmlNode, XPathConstants.NODESET);
        }
        catch (Exception e) {
            logger.error(strXpath + " 查找异常", e);
            return null;
        }
    }

    /**
     * 查找首先符合条件的节点，并返回此节点的字符串值
     * @param pXmlNode 被查找的节点
     * @param strXpath 查找的XPATH表达式
     * @return 节点的字符串值，出错时为空
     */
    static public String findfirstNodeStringValue(Node pXmlNode, String strXpath) {
        try {
            // XPath STRING evaluation yields an empty string when nothing matches, so null here
            // means only that evaluation threw.
            return (String) xPath.evaluate(strXpath, pXmlNode, XPathConstants.STRING);
        }
        catch (Exception e) {
            logger.error(strXpath + " 查找异常", e);
            return null;
        }
    }

    /**
     * 查找首先符合条件的节点，并返回此节点的Double值
     * @param pXmlNode 被查找的节点
     * @param strXpath 查找的XPATH表达式
     * @return 节点的Double值，无值或出错时为NaN
     */
    static public Double findfirstNodeDoubleValue(Node pXmlNode, String strXpath) {
        try {
            String str = (String) xPath.evaluate(strXpath, pXmlNode, XPathConstants.STRING);
            // A blank or missing value maps to NaN without logging. Text that is present but not
            // numeric makes Double.valueOf throw, and the catch logs it and also returns NaN, so "
            // 3.5 " gives 3.5 and "abc" gives NaN.
            if (str == null || str.trim().length() == 0) {
                return Double.NaN;
            }
            return Double.valueOf(str);
        }
        catch (Exception e) {
            logger.error(strXpath + " 查找异常", e);
            return Double.NaN;
        }
    }

    /**
     * 查找首先符合条件的节点，并返回此节点的Integer值
     * @param pXmlNode 被查找的节点
     * @param strXpath 查找的XPATH表达式
     * @return 节点的Integer值，出错时为空
     */
    static public Integer findfirstNodeIntValue(Node pXmlNode, String strXpath) {
        try {
            // NUMBER evaluation gives NaN for a missing or non-numeric value, which is returned as
            // null. Other values are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2.
            Double num = (Double) xPath.evaluate(strXpath, pXmlNode, XPathConstants.NUMBER);
            if(num == null || num.isNaN())
                return null;
            return num.intValue();
        }
        catch (Exception e) {
            logger.error(strXpath + " 查找异常", e);
            return null;
        }
    }

    /**
     * 查找首先符合条件的节点，并返回此节点的boolean值
     * @param pXmlNode 被查找的节点
     * @param strXpath 查找的XPATH表达式
     * @return 节点的boolean值，出错时为空
     */
    static public Boolean findfirstNodeBooleanValue(Node pXmlNode, String strXpath) {
        try {
            // XPath BOOLEAN converts a node-set to true whenever at least one node matches. A
            // matching element whose text is "false" therefore still returns true.
            return (Boolean) xPath.evaluate(strXpath, pXmlNode, XPathConstants.BOOLEAN);
        }
        catch (Exception e) {
            logger.error(strXpath + " 查找异常", e);
            return null;
        }
    }

    /**
     * 将文档对象以XML字符串返回
     * @param xmlDocument 文档对象
     * @return XML字符串
     * @throws TransformerException
     */
    static public String toXmlString(Document xmlDocument) throws TransformerException {
        final TransformerFactory tf = TransformerFactory.newInstance();
        // The empty string allows no protocol for external DTDs or stylesheets, so the transformer
        // cannot load external resources.
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD,"");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = tf.newTransformer();
        // The output is a Java String, so the utf-8 setting only affects the declared encoding. No
        // indentation keeps the text compact.
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        transformer.setOutputProperty(OutputKeys.INDENT,"no");

        StringWriter sw = new StringWriter();
        transformer.transform(new DOMSource(xmlDocument), new StreamResult(sw));

        final String xmlString = sw.toString();
        try {
            sw.close();
        } catch (final Exception exp) {
            logger.error(exp.getMessage());
        }

        return xmlString;
    }

    /**
     * 将文档对象写入文件
     * @param file 文件
     * @param xmlDocument 文档对象
     * @throws TransformerException
     * @throws IOException
     */
    static public void write2File(File file, Document xmlDocument) throws TransformerException, IOException {
        final TransformerFactory tf = TransformerFactory.newInstance();
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD,"");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This Apache-specific output property sets the indentation to two spaces when INDENT is
        // yes.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        // The writer's UTF-8 charset matches the declared utf-8 encoding. FileOutputStream
        // replaces any existing file content.
        Writer fw = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try
        {
            transformer.transform(new DOMSource(xmlDocument), new StreamResult(fw));
        }
        finally
        {
            // The file is closed even when transform throws. A close failure is only logged, so
            // the transform exception, if any, is the one propagated.
            try
            {
                fw.close();
            }
            catch (final Exception exp)
            {
                logger.error(exp.getMessage());
            }
        }
    }

}
