/*
 * Stand-in for the server's XML configurator (com.idoox.config.xml.XMLConfigurator), which is not
 * available here. It reads XML documents: the file "wasp.config.location" in the directory
 * "wasp.location" given to init, and the documents given to update with their URL. The top-level
 * entries are each document's element and its children. An entry is looked up anew on each read,
 * so after flush() the file is read again. narrow(Class) gives a proxy of the interface: getX()
 * reads the attribute or child element x (String, int, long, boolean and their boxed forms, Float;
 * a boxed value is null when absent), an interface-typed getter the child element x narrowed, an
 * array getter every child element x; newX() makes an element x, setX(v) and addX(v) write it.
 */
package com.idoox.config.xml;

import java.beans.Introspector;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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
    /** documents given to update, by their URL */
    private final Map updated = new LinkedHashMap();

    public void init(Map params) {
        File dir = new File((String) params.get("wasp.location"));
        file = new File(dir, (String) params.get("wasp.config.location"));
        location = "file:" + dir.getAbsolutePath();
    }

    /** Reads a document from the stream and keeps it under its URL, replacing an earlier one. */
    public synchronized void update(InputStream in, String url) throws Exception {
        updated.put(url, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
    }

    public Configurable[] getTopEntries(String name) {
        List found = topElements(name);
        Configurable[] result = new Configurable[found.size()];
        for (int i = 0; i < found.size(); i++) {
            final int index = i;
            result[i] = new XMLConfigurable(() -> ((Object[]) topElements(name).get(index))[0],
                (String) ((Object[]) found.get(i))[1]);
        }
        return result;
    }

    public Configurable getConfigurable(String type, String name) {
        Object[] top = findTop(type, name);
        return top == null ? null : new XMLConfigurable(() -> findTop(type, name)[0], (String) top[1]);
    }

    public synchronized void flush() {
        document = null;
    }

    private Object[] findTop(String type, String name) {
        List elements = topElements(type);
        for (int i = 0; i < elements.size(); i++) {
            Object[] top = (Object[]) elements.get(i);
            if (name.equals(((Element) top[0]).getAttribute("name"))) {
                return top;
            }
        }
        return null;
    }

    /** The top-level elements of that name, each as {element, location}. */
    private synchronized List topElements(String name) {
        List result = new ArrayList();
        if (file != null && file.exists()) {
            if (document == null) {
                try {
                    document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read configuration " + file, e);
                }
            }
            addTop(document.getDocumentElement(), name, location, result);
        }
        for (Object url : updated.keySet()) {
            addTop(((Document) updated.get(url)).getDocumentElement(), name, (String) url, result);
        }
        return result;
    }

    private static void addTop(Element root, String name, String location, List result) {
        if (root.getTagName().equals(name)) {
            result.add(new Object[] {root, location});
        }
        for (Object e : children(root, name)) {
            result.add(new Object[] {e, location});
        }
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

    /** An entry of a document, found by its supplier each time it is read. */
    public static class XMLConfigurable implements Configurable {
        private final Supplier element;
        private final String location;

        public XMLConfigurable(Supplier element, String location) {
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

    /** Reads and writes an element through the methods of a narrowed interface. */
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
            int argCount = args == null ? 0 : args.length;
            if (name.startsWith("new") && argCount == 0) {
                String property = Introspector.decapitalize(name.substring(3));
                return XMLConfigurable.narrow(method.getReturnType(), element.getOwnerDocument().createElement(property));
            }
            if ((name.startsWith("set") || name.startsWith("add")) && argCount == 1) {
                write(Introspector.decapitalize(name.substring(3)), args[0], name.startsWith("set"));
                return null;
            }
            if (!name.startsWith("get") || argCount > 0) {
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

        private void write(String property, Object value, boolean replace) {
            if (replace) {
                element.removeAttribute(property);
                for (Object old : children(element, property)) {
                    element.removeChild((Element) old);
                }
            }
            if (value == null) {
                return;
            }
            Object[] values = value.getClass().isArray() ? (Object[]) value : new Object[] {value};
            for (int i = 0; i < values.length; i++) {
                if (Proxy.isProxyClass(values[i].getClass())) {
                    Element child = ((Reader) Proxy.getInvocationHandler(values[i])).element;
                    element.appendChild(element.getOwnerDocument().adoptNode(child));
                } else {
                    element.setAttribute(property, String.valueOf(values[i]));
                }
            }
        }

        private static Object value(Class type, Element e) {
            return type.isInterface() ? XMLConfigurable.narrow(type, e) : convert(type, e.getTextContent().trim());
        }

        private static Object convert(Class type, String text) {
            if (text == null && !type.isPrimitive()) {
                return null;
            }
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(text == null ? 0 : Integer.parseInt(text));
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(text == null ? 0 : Long.parseLong(text));
            } else if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(text != null && Boolean.valueOf(text).booleanValue());
            } else if (type == Float.class) {
                return Float.valueOf(text);
            }
            return text;
        }
    }
}
