/*
 * Shows the discovered GATT services as an expandable list, each service as a group and its
 * characteristics as children. Each service is looked up in BleSensors to name the row and to
 * decide whether its controls are shown. The row controls forward to the listener and do nothing
 * else. getBiathlonCharacteristic searches the same service list for the biathlon data
 * characteristic.
 */
package com.cynelin.biathlon.adapters;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cynelin.biathlon.R;
import com.cynelin.biathlon.sensor.BleBiathlonSensor;
import com.cynelin.biathlon.sensor.BleSensor;
import com.cynelin.biathlon.sensor.BleSensors;

import java.util.List;
import java.util.UUID;

/**
 * The discovered GATT services, each with its characteristics. A service row enables its sensor,
 * writes its configuration again and opens its demo through the OnServiceItemClickListener.
 */
public class BleServicesAdapter extends BaseExpandableListAdapter {

    /**
     * Gets the service of the row; the adapter itself talks to no device.
     */
    public interface OnServiceItemClickListener {
        void onServiceEnabled(BluetoothGattService service, boolean enabled);

        void onServiceUpdated(BluetoothGattService service);

        void onDemoClick(BluetoothGattService service);
    }

    private final Context context;
    /**
     * Held by reference, not copied, so the adapter shows later changes to this list once it is
     * told the data changed.
     */
    private final List<BluetoothGattService> services;
    /**
     * May stay null; every row callback checks it before calling.
     */
    private OnServiceItemClickListener serviceListener;

    public BleServicesAdapter(Context context, List<BluetoothGattService> services) {
        this.context = context;
        this.services = services;
    }

    public void setServiceListener(OnServiceItemClickListener listener) {
        this.serviceListener = listener;
    }

    /**
     * The data characteristic of the biathlon sensor, or null when no discovered service offers it.
     */
    public BluetoothGattCharacteristic getBiathlonCharacteristic() {
        for (BluetoothGattService service : services) {
            // Compares strings, which works because UUID.toString gives lowercase text and the
            // sensor's constant is lowercase too.
            if (service.getUuid().toString().equals(BleBiathlonSensor.getServiceUUIDString())) {
                BleSensor<?> sensor = BleSensors.getSensor(BleBiathlonSensor.getServiceUUIDString());
                // The first matching service wins. The result is null when that service lacks the
                // data characteristic.
                return service.getCharacteristic(UUID.fromString(sensor.getDataUUID()));
            }
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        return services.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A service with no characteristics expands to an empty group.
        return services.get(groupPosition).getCharacteristics().size();
    }

    @Override
    public BluetoothGattService getGroup(int groupPosition) {
        return services.get(groupPosition);
    }

    @Override
    public BluetoothGattCharacteristic getChild(int groupPosition, int childPosition) {
        return services.get(groupPosition).getCharacteristics().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which hasStableIds below declares.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final BluetoothGattService service = getGroup(groupPosition);
        final BleSensor<?> sensor = BleSensors.getSensor(service.getUuid().toString());
        // Inflates a fresh row on every call instead of reusing convertView, so each row gets new
        // listeners bound to its own service.
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_service, parent, false);
        ((TextView) view.findViewById(R.id.name)).setText(sensor == null ? context.getString(R.string.unknown_service)
                : context.getString(R.string.app_name));
        ((TextView) view.findViewById(R.id.uuid)).setText(service.getUuid().toString());

        // Only a known sensor can be switched, configured or shown.
        View enable = view.findViewById(R.id.checkBox);
        View update = view.findViewById(R.id.buttonLinkUpdate);
        View demo = view.findViewById(R.id.demo);
        int visibility = sensor == null ? View.GONE : View.VISIBLE;
        enable.setVisibility(visibility);
        update.setVisibility(visibility);
        demo.setVisibility(visibility);

        ((CompoundButton) enable).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (serviceListener != null) {
                    serviceListener.onServiceEnabled(service, isChecked);
                }
            }
        });
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serviceListener != null) {
                    serviceListener.onServiceUpdated(service);
                }
            }
        });
        demo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serviceListener != null) {
                    serviceListener.onDemoClick(service);
                }
            }
        });
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        BluetoothGattCharacteristic characteristic = getChild(groupPosition, childPosition);
        BleSensor<?> sensor = BleSensors.getSensor(characteristic.getService().getUuid().toString());
        String uuid = characteristic.getUuid().toString();
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_characteristic, parent, false);
        ((TextView) view.findViewById(R.id.name)).setText(sensor != null && uuid.equals(sensor.getDataUUID())
                ? context.getString(R.string.label_data) : context.getString(R.string.unknown_characteristic));
        ((TextView) view.findViewById(R.id.uuid)).setText(uuid);

        // Builds a short summary of the characteristic's properties. For example, READ|NOTIFY
        // gives "R N", and READ|WRITE gives "R W " trimmed to "R W".
        int properties = characteristic.getProperties();
        StringBuilder modes = new StringBuilder();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) modes.append("R ");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) modes.append("W ");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) modes.append("N");
        ((TextView) view.findViewById(R.id.modes)).setText(modes.toString().trim());
        return view;
    }
}
