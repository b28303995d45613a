package unnamed;

/** Work for the io thread; its value answers the call. */
public interface BackgroundBlock {
    Object run() throws Exception;
}
