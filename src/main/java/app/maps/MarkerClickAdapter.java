/*
 * Forwards Google Maps marker clicks to a Kotlin callback and returns its Boolean; true tells the
 * map the click was consumed.
 */
package app.maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import kotlin.jvm.functions.Function1;

final class MarkerClickAdapter implements GoogleMap.OnMarkerClickListener {

    final Function1 onClick;

    @Override
    public boolean onMarkerClick(Marker marker) {
        return (Boolean) onClick.invoke(marker);
    }

    MarkerClickAdapter(Function1 onClick) {
        this.onClick = onClick;
    }
}
