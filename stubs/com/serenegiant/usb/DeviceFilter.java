/*
 * Stand-in for the UVC camera library's USB device filter. It reads the <usb-device> entries of
 * an XML resource; each attribute that an entry gives must match the device.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public final class DeviceFilter {

    private static final int ANY = -1;
    private final int vendorId, productId, deviceClass, deviceSubclass, deviceProtocol;

    private DeviceFilter(XmlResourceParser parser) {
        // Only the numeric attributes are read here; the library's filter also reads the
        // manufacturer, product name and serial number and matches them.
        vendorId = parser.getAttributeIntValue(null, "vendor-id", ANY);
        productId = parser.getAttributeIntValue(null, "product-id", ANY);
        deviceClass = parser.getAttributeIntValue(null, "class", ANY);
        deviceSubclass = parser.getAttributeIntValue(null, "subclass", ANY);
        deviceProtocol = parser.getAttributeIntValue(null, "protocol", ANY);
    }

    /** Reads the filters of the XML resource, in their order. */
    public static List<DeviceFilter> getDeviceFilters(Context context, int xmlId) {
        final List<DeviceFilter> filters = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(parser));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the device filter", e);
        }
        return filters;
    }

    boolean matches(UsbDevice device) {
        // This stub checks only the device's own class triple, where the library's filter also
        // accepts a device if any of its interfaces matches.
        return matches(vendorId, device.getVendorId()) && matches(productId, device.getProductId())
                && matches(deviceClass, device.getDeviceClass())
                && matches(deviceSubclass, device.getDeviceSubclass())
                && matches(deviceProtocol, device.getDeviceProtocol());
    }

    private static boolean matches(int wanted, int actual) {
        return wanted == ANY || wanted == actual;
    }
}
