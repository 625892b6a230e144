/*
 * Static helpers for catalog screens: loading a drawable resource into an ImageView with Glide,
 * fixed genre and season label lists, and picking a random four-character code from one of four
 * sets. Each genre entry ends with a hyphen and a numeric id. The exact-search list repeats the
 * genre list behind one extra entry with id 100.
 */
package app.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class CatalogUtils {
    public static void loadImage(Context context, ImageView imageView, int resourceId) {
        // Images are cached on disk and kept out of the memory cache, then shown with a
        // cross-fade.
        RequestOptions option = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true);
        RequestBuilder<Drawable> glideRequest = Glide.with(context).load(Integer.valueOf(resourceId));
        glideRequest.apply(option);
        glideRequest.transition(DrawableTransitionOptions.withCrossFade());
        glideRequest.into(imageView);
    }
    public static List<String> getGenres(){
        // Arrays.asList returns a fixed-size list, so callers can't add or remove entries; this
        // list must be kept in step with getGenresWithExactSearch.
        return Arrays.asList("Acción-1", "Artes Marciales-11", "Aventuras-21", "Carreras-31",
                "Ciencia Ficción-2", "Comedia-12", "Demencia-22", "Demonios-32", "Deportes-3",
                "Drama-13", "Ecchi-23", "Escolares-33", "Espacial-4", "Fantasía-14", "Harem-24",
                "Historico-34", "Infantil-5", "Isekai-43", "Josei-15", "Juegos-25", "Latino y Castellano-41",
                "Magia-35", "Mecha-6", "Militar-16", "Misterio-26", "Música-36", "Parodia-7", "Policía-17",
                "Psicológico-27", "Recuentos de la vida-37", "Romance-8", "Samurai-18",
                "Seinen-28", "Shoujo-38", "Shounen-9", "Sobrenatural-19",
                "Superpoderes-29", "Suspenso-39", "Terror / Gore-10", "Vampiros-20", "Yaoi-30",
                "Yuri-40");
    }
    public static List<String> getSeasons(){
        return Arrays.asList("Primavera", "Verano", "Otoño", "Invierno");
    }
    public static List<String> getGenresWithExactSearch(){
        return Arrays.asList("Buscar exactamente con géneros seleccionados-100","Acción-1", "Artes Marciales-11", "Aventuras-21", "Carreras-31",
                "Ciencia Ficción-2", "Comedia-12", "Demencia-22", "Demonios-32", "Deportes-3",
                "Drama-13", "Ecchi-23", "Escolares-33", "Espacial-4", "Fantasía-14", "Harem-24",
                "Historico-34", "Infantil-5", "Isekai-43", "Josei-15", "Juegos-25", "Latino y Castellano-41",
                "Magia-35", "Mecha-6", "Militar-16", "Misterio-26", "Música-36", "Parodia-7", "Policía-17",
                "Psicológico-27", "Recuentos de la vida-37", "Romance-8", "Samurai-18",
                "Seinen-28", "Shoujo-38", "Shounen-9", "Sobrenatural-19",
                "Superpoderes-29", "Suspenso-39", "Terror / Gore-10", "Vampiros-20", "Yaoi-30",
                "Yuri-40");
    }
    /**
     * parentCode 1 or 2 together with the parity of interval picks one of four sets, and then one
     * of its three codes is returned at random. parentCode 1 with interval 4 (even) uses the
     * second set for 1. Any other parentCode keeps an array of nulls, so null is returned. A
     * negative odd interval gives -1 % 2, which is non-zero and counts as odd.
     */
    public static String pickRandomCode(int parentCode, int interval) {
        Random r = new Random();
        int randomNumber = r.nextInt(3);
        String[]bannerCodes = new String[3];
        if(parentCode == 2 && interval % 2 != 0) {
            bannerCodes = new String[]{"ed32", "8eb2", "6eb9"};
        } else if(parentCode == 2 && interval % 2 == 0){
            bannerCodes = new String[]{"e783", "0e26", "0e8d"};
        } else if(parentCode == 1 && interval % 2 != 0){
            bannerCodes = new String[]{"8726", "3806", "36ca"};
        } else if(parentCode == 1 && interval % 2 == 0){
            bannerCodes = new String[]{"0594", "803f", "a804"};
        }
        return bannerCodes[randomNumber];
    }
}
