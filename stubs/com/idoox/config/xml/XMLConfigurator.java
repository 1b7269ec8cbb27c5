/*
 * Stand-in for the server's XML configurator (com.idoox.config.xml.XMLConfigurator), which is not
 * available here. It reads one XML document, the file "wasp.config.location" in the directory
 * "wasp.location". The top-level entries are the document element and its children. An entry is
 * looked up anew on each read, so after flush() the file is read again.
 * narrow(Class) gives a proxy of the interface: getX() reads the attribute or child element x
 * (String, int, long or boolean), an interface-typed getter the child element x narrowed, an array
 * getter every child element x.
 */
package com.idoox.config.xml;

import java.beans.Introspector;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.idoox.config.Configurable;
import org.idoox.config.IConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLConfigurator implements IConfigurator {

    private File file;
    private String location;
    private Document document;

    public void init(Map params) {
        File dir = new File((String) params.get("wasp.location"));
        file = new File(dir, (String) params.get("wasp.config.location"));
        location = "file:" + dir.getAbsolutePath();
    }

    public Configurable[] getTopEntries(String name) {
        int count = topElements(name).size();
        Configurable[] result = new Configurable[count];
        for (int i = 0; i < count; i++) {
            final int index = i;
            result[i] = new XMLConfigurable(() -> (Element) topElements(name).get(index), location);
        }
        return result;
    }

    public Configurable getConfigurable(String type, String name) {
        if (findTop(type, name) == null) {
            return null;
        }
        return new XMLConfigurable(() -> findTop(type, name), location);
    }

    public synchronized void flush() {
        document = null;
    }

    private Element findTop(String type, String name) {
        List elements = topElements(type);
        for (int i = 0; i < elements.size(); i++) {
            Element e = (Element) elements.get(i);
            if (name.equals(e.getAttribute("name"))) {
                return e;
            }
        }
        return null;
    }

    private synchronized List topElements(String name) {
        if (document == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                document = factory.newDocumentBuilder().parse(file);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read configuration " + file, e);
            }
        }
        Element root = document.getDocumentElement();
        List result = new ArrayList();
        if (root.getTagName().equals(name)) {
            result.add(root);
        }
        result.addAll(children(root, name));
        return result;
    }

    static List children(Element parent, String name) {
        List result = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                result.add(n);
            }
        }
        return result;
    }

    /** An entry of the document, found by its supplier each time it is read. */
    static class XMLConfigurable implements Configurable {
        private final Supplier element;
        private final String location;

        XMLConfigurable(Supplier element, String location) {
            this.element = element;
            this.location = location;
        }

        public String getName() {
            return ((Element) element.get()).getAttribute("name");
        }

        public Object narrow(Class type) {
            return narrow(type, (Element) element.get());
        }

        public Configurable getParent() {
            Node parent = ((Element) element.get()).getParentNode();
            return parent instanceof Element
                ? new XMLConfigurable(() -> ((Element) element.get()).getParentNode(), location) : null;
        }

        public String getReferenceLocation() {
            return location;
        }

        static Object narrow(Class type, Element element) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new Reader(element));
        }
    }

    /** Reads an element through the getters of a narrowed interface. */
    static class Reader implements InvocationHandler {
        private final Element element;

        Reader(Element element) {
            this.element = element;
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                switch (name) {
                    case "equals": return Boolean.valueOf(proxy == args[0]);
                    case "hashCode": return Integer.valueOf(System.identityHashCode(proxy));
                    default: return "Configurable " + element.getTagName();
                }
            }
            if (!name.startsWith("get") || (args != null && args.length > 0)) {
                throw new UnsupportedOperationException(name);
            }
            String property = Introspector.decapitalize(name.substring(3));
            Class type = method.getReturnType();
            if (type.isArray()) {
                List found = children(element, property);
                Object array = Array.newInstance(type.getComponentType(), found.size());
                for (int i = 0; i < found.size(); i++) {
                    Array.set(array, i, value(type.getComponentType(), (Element) found.get(i)));
                }
                return array;
            }
            if (type.isInterface()) {
                List found = children(element, property);
                return found.isEmpty() ? null : XMLConfigurable.narrow(type, (Element) found.get(0));
            }
            String text = null;
            if (element.hasAttribute(property)) {
                text = element.getAttribute(property);
            } else {
                List found = children(element, property);
                if (!found.isEmpty()) {
                    text = ((Element) found.get(0)).getTextContent().trim();
                }
            }
            return convert(type, text);
        }

        private static Object value(Class type, Element e) {
            return type.isInterface() ? XMLConfigurable.narrow(type, e) : convert(type, e.getTextContent().trim());
        }

        private static Object convert(Class type, String text) {
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(text == null ? 0 : Integer.parseInt(text));
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(text == null ? 0 : Long.parseLong(text));
            } else if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(text != null && Boolean.valueOf(text).booleanValue());
            }
            return text;
        }
    }
}
