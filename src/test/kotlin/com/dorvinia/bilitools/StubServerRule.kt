package com.dorvinia.bilitools

import com.dorvinia.bilitools.stubserver.StubServer
import org.junit.rules.ExternalResource

/** Runs the stub server for a test and points the app's server setting at it. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer.start()
        System.setProperty("bilitools.server", server.baseUrl)
    }

    override fun after() {
        server.stop()
        System.clearProperty("bilitools.server")
    }
}
