package horoscope;

/**
 * Created by the horoscope screen before it builds the download; it holds nothing yet.
 */
public class HoroscopeHelper {
}
