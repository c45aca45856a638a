package beldetia.sss.screen;

/**
 * Creates Markush screen handlers.
 */
public class MarkushScreenHandlerFactoryImpl {

    /**
     * @param screenType the screen type named in the descriptor configuration
     * @param screenConfig the screen configuration, may be null
     * @return the handler; every screen type is served by the element count screen
     */
    public MarkushScreenHandler constructScreenHandler(String screenType, String screenConfig) {
        // A new handler on every call, so no handler is shared between callers.
        return new MarkushScreenHandler();
    }
}
