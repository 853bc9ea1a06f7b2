/*
 * A Binder built from an MqttService; its constructor keeps no state.
 */
package app.mqtt;

import android.os.Binder;

import org.eclipse.paho.android.service.MqttService;

public class MqttBinder extends Binder {

    public MqttBinder(MqttService owner) {
    }

}
