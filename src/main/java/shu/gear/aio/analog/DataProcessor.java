package shu.gear.aio.analog;

/**
 * Handles data received over the accessory connection.
 */
public interface DataProcessor {

    /**
     * This receives the raw bytes of each message the provider gets, whatever channel it came on.
     */
    void processData(byte[] data);
}
