package om.tikram.app.notify

/** The surface notification channels and groups are created on. */
interface ChannelSink {
    /**
     * Takes resolved text, while ChannelSpec holds only resource ids for name and description.
     */
    fun channel(spec: ChannelSpec, name: String, description: String)
    fun group(spec: GroupSpec, name: String)
}
