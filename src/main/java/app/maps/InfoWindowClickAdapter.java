/*
 * Forwards Google Maps info window clicks to a Kotlin callback, passing the clicked marker and
 * ignoring the callback's result.
 */
package app.maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import kotlin.jvm.functions.Function1;

final class InfoWindowClickAdapter implements GoogleMap.OnInfoWindowClickListener {

    final Function1 onClick;

    @Override
    public final void onInfoWindowClick(Marker marker) {
        onClick.invoke(marker);
    }

    InfoWindowClickAdapter(Function1 onClick) {
        this.onClick = onClick;
    }
}
