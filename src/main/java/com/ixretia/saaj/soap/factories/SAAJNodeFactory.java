/*
 * Groups one Pool.Factory per SAAJ node kind. Each is a nested class whose getNewInstance returns
 * a new default-constructed implementation from the soap package. The public static fields hold
 * one shared instance of each factory. SAAJNodePool hands these fields to its pools in its static
 * initializer. The fields are read at that point, so assigning a different factory to a field
 * later does not change the object the matching pool was given.
 */
package com.ixretia.saaj.soap.factories;

import com.idoox.util.Pool;
import com.ixretia.saaj.soap.DetailEntryImpl;
import com.ixretia.saaj.soap.DetailImpl;
import com.ixretia.saaj.soap.SOAPBodyElementImpl;
import com.ixretia.saaj.soap.SOAPBodyImpl;
import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap.SOAPEnvelopeImpl;
import com.ixretia.saaj.soap.SOAPFaultImpl;
import com.ixretia.saaj.soap.SOAPHeaderElementImpl;
import com.ixretia.saaj.soap.SOAPHeaderImpl;
import com.ixretia.saaj.soap.TextImpl;

public class SAAJNodeFactory {

    /**
     * One instance per kind, named after the SAAJNodePool field that receives it; for example,
     * bodyFactory goes to bodyPool.
     */
    public static Pool.Factory envelopeFactory = new SOAPEnvelopeFactory();
    public static Pool.Factory bodyFactory = new SOAPBodyFactory();
    public static Pool.Factory faultFactory = new SOAPFaultFactory();
    public static Pool.Factory detailFactory = new DetailFactory();
    public static Pool.Factory bodyElementFactory = new SOAPBodyElementFactory();
    public static Pool.Factory headerFactory = new SOAPHeaderFactory();
    public static Pool.Factory headerElementFactory = new SOAPHeaderElementFactory();
    public static Pool.Factory elementFactory = new SOAPElementFactory();
    public static Pool.Factory textFactory = new TextFactory();
    public static Pool.Factory detailEntryFactory = new DetailEntryFactory();

    /**
     * The nested factories keep no state, so one shared instance can serve any number of calls,
     * and each call yields a distinct object.
     */
    public static class SOAPEnvelopeFactory implements Pool.Factory{

        public Object getNewInstance() {
            return new SOAPEnvelopeImpl();
        }
    }

    public static class SOAPBodyFactory implements Pool.Factory{

        public Object getNewInstance() {
            return new SOAPBodyImpl();
        }
    }

    public static class SOAPFaultFactory implements Pool.Factory{

        public Object getNewInstance() {
            return new SOAPFaultImpl();
        }
    }

    public static class DetailFactory implements Pool.Factory{

        public Object getNewInstance() {
            return new DetailImpl();
        }
    }

    public static class SOAPBodyElementFactory implements Pool.Factory{
        public Object getNewInstance() {
            return new SOAPBodyElementImpl();
        }
    }

    public static class SOAPHeaderFactory implements Pool.Factory{
        public Object getNewInstance() {
            return new SOAPHeaderImpl();
        }
    }

    public static class SOAPHeaderElementFactory  implements Pool.Factory{
        public Object getNewInstance() {
            return new SOAPHeaderElementImpl();
        }
    }

    public static class SOAPElementFactory  implements Pool.Factory{
        public Object getNewInstance() {
            return new SOAPElementImpl();
        }
    }

    public static class TextFactory  implements Pool.Factory{
        public Object getNewInstance() {
            return new TextImpl();
        }
    }

    /**
     * Detail entries get their own factory, separate from the plain SOAPElementFactory.
     */
    public static class DetailEntryFactory  implements Pool.Factory{
        public Object getNewInstance() {
            return new DetailEntryImpl();
        }
    }
}
