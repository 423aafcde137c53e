/*
 * The rules the OBD session rests on: ObdParser's reading of the scanner's JSON, ObdSessionState's
 * transitions and timeouts, ObdSimulator's answers and delays, and the view model's category
 * subscriptions per screen (the difference only) and device publishing.
 */
package br.com.elvavio.app.obd

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.elvavio.app.core.device.ConnectedDevice
import br.com.elvavio.app.obd.protocol.DtcItem
import br.com.elvavio.app.obd.protocol.DtcKind
import br.com.elvavio.app.obd.protocol.LiveField
import br.com.elvavio.app.obd.protocol.ObdCategory
import br.com.elvavio.app.obd.protocol.ObdMessage
import br.com.elvavio.app.obd.protocol.ObdParser
import br.com.elvavio.app.obd.session.LinkState
import br.com.elvavio.app.obd.session.Notice
import br.com.elvavio.app.obd.session.ObdSessionState
import br.com.elvavio.app.obd.session.ObdSessionViewModel
import br.com.elvavio.app.obd.session.ObdSource
import br.com.elvavio.app.obd.session.ObdView
import br.com.elvavio.app.obd.session.ReadingQuality
import br.com.elvavio.app.obd.sim.ObdSimulator
import br.com.elvavio.app.obd.transport.ObdTransport
import br.com.elvavio.app.obd.transport.TransportEvent
import br.com.elvavio.app.obd.ui.ReadDtcAction
import br.com.elvavio.app.obd.ui.ReconnectVehicleAction
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ObdRulesTest {

    /**
     * Parses each line on its own, in order.
     */
    private fun parse(lines: List<String>) = lines.map(ObdParser::parse)

    @Test fun parserReadsEachTypeAndFallsBack() {
        assertEquals(
            ObdMessage.Status("V15", true, true, "CAN", "X1", listOf("Motor"), 2),
            ObdParser.parse("""{"type":"status","fw":"V15","chip":true,"conn":true,"proto":"CAN","vin":"X1","ecus":["Motor"],"busOff":2}"""),
        )
        // When only the type is present, the missing fields read as empty strings, false, an empty
        // list and 0.
        assertEquals(ObdMessage.Status("", false, false, "", "", emptyList(), 0), ObdParser.parse("""{"type":"status"}"""))
        val live = ObdParser.parse("""{"type":"live","rpm":812.5,"speed":null,"coolant":"abc","messages":9,"conn":true}""")
            as ObdMessage.Live
        // The values map has an entry for every LiveField, including the ones with no value.
        assertEquals(LiveField.entries.size, live.values.size)
        assertEquals(812.5, live.values[LiveField.RPM]!!, 0.0)
        // null, not a number, or missing: no value.
        listOf(LiveField.SPEED, LiveField.COOLANT, LiveField.BATTERY).forEach { assertNull(live.values[it]) }
        // "messages" is read as a Long, and "conn" becomes vehicleConnected.
        assertEquals(9L, live.messages); assertTrue(live.vehicleConnected)
        val dtc = ObdParser.parse(
            """{"type":"dtc","milKnown":true,"mil":true,"reported":1,"msg":"m",""" +
                """"items":[{"c":"P0302","k":"confirmado","e":"Motor"},5,{"k":"Pendente"}]}""",
        ) as ObdMessage.Dtc
        // The entry 5 is not an object and is skipped. The object with no "c" gets code "?", kind
        // OTHER and an empty ECU.
        assertEquals(listOf(DtcItem("P0302", DtcKind.CONFIRMED, "Motor"), DtcItem("?", DtcKind.OTHER, "")), dtc.items)
        assertTrue(dtc.milKnown && dtc.mil && dtc.reported == 1)
        // When "ok" is missing, the clear result counts as failed.
        assertEquals(ObdMessage.ClearResult(false, "x"), ObdParser.parse("""{"type":"clear","msg":"x"}"""))
        assertEquals(ObdMessage.Busy("b"), ObdParser.parse("""{"type":"busy","msg":"b"}"""))
        // An unrecognised type keeps its text, and a null type gives Unknown(null).
        assertEquals(ObdMessage.Unknown("novo"), ObdParser.parse("""{"type":"novo"}"""))
        assertEquals(ObdMessage.Unknown(null), ObdParser.parse("""{"type":null}"""))
        // Text that isn't JSON becomes Invalid with a fixed message instead of throwing.
        assertEquals(ObdMessage.Invalid("JSON inválido"), ObdParser.parse("não é json"))
    }

    @Test fun stateQualityAndSilence() {
        val opened = ObdSessionState(ObdSource.DEVICE).onOpened(10_000)
        assertEquals(ReadingQuality.NO_DATA, opened.quality(LiveField.RPM))
        // Only MOTOR is active. RPM has a value and reads LIVE, coolant has no value and reads
        // NO_DATA, and O2S1 has a value but its category is inactive, so it reads PAUSED.
        val s = opened.copy(activeCategories = setOf(ObdCategory.MOTOR))
            .onMessage(ObdParser.parse("""{"type":"live","rpm":800,"o2s1_volt":0.4,"conn":true}"""), 10_000)
        assertTrue(s.hasData)
        assertEquals(ReadingQuality.LIVE, s.quality(LiveField.RPM))
        assertEquals(ReadingQuality.NO_DATA, s.quality(LiveField.COOLANT))
        assertEquals(ReadingQuality.PAUSED, s.quality(LiveField.O2S1_VOLT))
        // Each live message adds one pair to o2History. This message had only o2s1_volt, so the
        // pair is 0.4 and null.
        assertEquals(listOf<Pair<Double?, Double?>>(0.4 to null), s.o2History)
        // Silence: strictly more than 3 s since the last message; the values stay, marked.
        assertSame(s, s.onTick(13_000))
        val silent = s.onTick(13_001)
        assertEquals(LinkState.NO_RESPONSE, silent.link)
        assertEquals(ReadingQuality.SCANNER_SILENT, silent.quality(LiveField.RPM))
        assertEquals(800.0, silent.values[LiveField.RPM]!!, 0.0)
        // Any message, even Busy, brings the link back to CONNECTED and stores the busy text.
        val back = silent.onMessage(ObdMessage.Busy("b"), 14_000)
        assertEquals(LinkState.CONNECTED, back.link); assertEquals("b", back.busy)
        // Vehicle off: its protocol is dropped and the values are offline.
        val off = s.onMessage(ObdParser.parse("""{"type":"status","fw":"V15","conn":false,"proto":"CAN"}"""), 11_000)
        assertNull(off.vehicleProtocol); assertEquals("V15", off.firmware)
        assertEquals(ReadingQuality.VEHICLE_OFFLINE, off.quality(LiveField.RPM))
        // A ClearResult becomes the state's notice.
        assertEquals(Notice(false, "m"), s.onMessage(ObdMessage.ClearResult(false, "m"), 11_000).notice)
        // A close with error gives FAILED. A close without error keeps the values but marks them
        // SCANNER_SILENT.
        assertEquals(LinkState.FAILED, s.onClosed("x", true).link)
        assertEquals(ReadingQuality.SCANNER_SILENT, s.onClosed("x", false).quality(LiveField.RPM))
        var h = s
        // s already holds one pair. Adding O2_HISTORY_SIZE more empty readings keeps the size at
        // the cap, so the oldest pair is dropped and the first one left is (null, null).
        repeat(ObdSessionState.O2_HISTORY_SIZE) { h = h.onMessage(ObdMessage.Live(emptyMap(), 0, true), 10_000) }
        assertEquals(ObdSessionState.O2_HISTORY_SIZE, h.o2History.size)
        assertEquals(null to null, h.o2History.first())
    }

    @Test fun stateIncompatibleScanner() {
        var s = ObdSessionState(ObdSource.DEVICE).onOpened(0)
        // Four unrecognised messages leave the link connected. The fifth in a row, here an
        // Invalid, makes it INCOMPATIBLE.
        repeat(4) { s = s.onMessage(ObdMessage.Unknown("x"), 100) }
        assertEquals(LinkState.CONNECTED, s.link)
        s = s.onMessage(ObdMessage.Invalid("?"), 200)
        assertEquals(LinkState.INCOMPATIBLE, s.link)
        assertEquals("O equipamento respondeu em um formato desconhecido.", s.linkDetail)
        // One unrecognised message and nothing valid for more than 5 s.
        val one = ObdSessionState(ObdSource.DEVICE).onOpened(0).onMessage(ObdMessage.Unknown(null), 4_000)
        // The 5 s is counted from onOpened(0), not from the unknown message at 4 000. So the tick
        // at 5 000 changes nothing and the tick at 5 001 sets the detail.
        assertSame(one, one.onTick(5_000))
        assertEquals("Nenhuma mensagem do RR OBD PRO recebida.", one.onTick(5_001).linkDetail)
        // Once a message was recognised, unknown ones never make it incompatible.
        var ok = ObdSessionState(ObdSource.DEVICE).onOpened(0).onMessage(ObdMessage.Busy("b"), 100)
        // Six unknown messages after a recognised Busy still leave the link connected.
        repeat(6) { ok = ok.onMessage(ObdMessage.Unknown("x"), 6_000) }
        assertEquals(LinkState.CONNECTED, ok.onTick(6_000).link)
    }

    @Test fun simulatorAnswersAndDtc() {
        val sim = ObdSimulator()
        // When a client connects, the simulator greets it with a single status message.
        val hello = parse(sim.onClientConnected())
        assertEquals(
            listOf(ObdMessage.Status(ObdSimulator.FIRMWARE, true, true, "CAN 11 bits 500 kbps", ObdSimulator.VIN, listOf("Motor", "Câmbio"), 0)),
            hello,
        )
        // Values only for the enabled categories, never for the unsupported oil temperature.
        assertTrue((sim.handle("enableMotor") + sim.handle("enableTemp") + sim.handle("enableNada")).isEmpty())
        // 200 ms of simulated time is passed to the simulator before its live JSON is read.
        sim.tick(200)
        val live = ObdParser.parse(sim.liveJson()) as ObdMessage.Live
        assertNotNull(live.values[LiveField.RPM]); assertNotNull(live.values[LiveField.COOLANT])
        listOf(LiveField.OIL_TEMP, LiveField.BATTERY, LiveField.O2S1_VOLT).forEach { assertNull(live.values[it]) }
        assertEquals(6L, live.messages)
        // getData answers with a live message and then a status message, checked by their
        // lowercased class names.
        assertEquals(listOf("live", "status"), parse(sim.handle("getData")).map { it::class.simpleName!!.lowercase() })
        assertTrue(sim.handle("desconhecido").isEmpty())
        // readDTC answers with a Busy message first and the DTC list second.
        val read = parse(sim.handle("readDTC"))
        assertEquals(ObdMessage.Busy("Lendo códigos de falha..."), read[0])
        val dtc = read[1] as ObdMessage.Dtc
        assertEquals(listOf("P0302" to DtcKind.CONFIRMED, "P0171" to DtcKind.PENDING), dtc.items.map { it.code to it.kind })
        assertTrue(dtc.mil); assertEquals(1, dtc.reported)
        // Clearing is refused with the engine running, done with it off.
        assertFalse((parse(sim.handle("clearDTC"))[1] as ObdMessage.ClearResult).ok)
        sim.setEngine(false)
        val cleared = parse(sim.handle("clearDTC"))
        // After a successful clear, the third message is the refreshed, empty DTC list.
        assertEquals(ObdMessage.ClearResult(true, "Códigos apagados em 2 módulo(s)."), cleared[1])
        val empty = cleared[2] as ObdMessage.Dtc
        assertTrue(empty.items.isEmpty() && !empty.mil)
        assertEquals("Nenhum código de falha armazenado.", empty.message)
        // After the clear, a new client's greeting has two messages instead of one.
        assertEquals(2, sim.onClientConnected().size)
    }

    @Test fun simulatorIgnitionDelays() {
        val sim = ObdSimulator()
        // With the ignition off, setEngine(true) does not start the engine.
        sim.setIgnition(false)
        sim.setEngine(true)
        assertFalse(sim.engineRunning)
        // Nothing is reported up to 3 000 ms after ignition off. By 4 500 ms in total, one status
        // says the vehicle is not connected.
        assertTrue(sim.tick(3_000).isEmpty())
        val off = parse(sim.tick(1_500)).single() as ObdMessage.Status
        assertFalse(off.vehicleConnected); assertEquals("Sem resposta", off.protocol)
        val read = parse(sim.handle("readDTC"))[1] as ObdMessage.Dtc
        assertFalse(read.milKnown); assertEquals("Sem comunicação com o veículo. Ligue a ignição.", read.message)
        assertEquals(ObdMessage.ClearResult(false, "Sem comunicação com o veículo."), parse(sim.handle("clearDTC"))[1])
        sim.setIgnition(true)
        // After ignition on, nothing is reported at 1 900 ms. The connected status arrives once
        // the total reaches 2 000 ms.
        assertTrue(sim.tick(1_900).isEmpty())
        assertTrue((parse(sim.tick(100)).single() as ObdMessage.Status).vehicleConnected)
    }

    @Test fun viewModelSubscribesTheDifferenceAndPublishesTheDevice() {
        val sent = mutableListOf<String>()
        // tryEmit needs a collector already subscribed, or the value is dropped. The extra buffer
        // lets both emits succeed without suspending.
        val flow = MutableSharedFlow<TransportEvent>(extraBufferCapacity = 8)
        var closed = false
        val vm = ObdSessionViewModel(object : ObdTransport {
            override val events = flow
            // Each sent command is recorded. add returns true, so send reports success.
            override fun send(text: String): Boolean = sent.add(text)
            override fun close() { closed = true }
        }, ObdSource.DEVICE, clock = { 0L })
        val looper = shadowOf(Looper.getMainLooper())
        // Idling the main looper first lets the view model start collecting before any event is
        // emitted.
        looper.idle()
        flow.tryEmit(TransportEvent.Opened)
        flow.tryEmit(TransportEvent.Text("""{"type":"status","fw":"V15","conn":true}"""))
        looper.idle()
        // After the status message, the categories of the starting view are subscribed, one
        // command each.
        assertEquals(listOf("enableMotor", "enableTemp", "enableElectric"), sent)
        // The status also publishes the connected device with its model and the firmware it
        // reported.
        assertEquals("RR OBD PRO", ConnectedDevice.current.value?.model)
        assertEquals("V15", ConnectedDevice.current.value?.firmware)
        // Each select sends only the difference from what is active: disables for the categories
        // that leave, enables for those that join. Going from MOTOR, TEMP and ELECTRIC to MOTOR
        // disables TEMP and ELECTRIC; selecting MOTOR again sends nothing; DIAG only disables O2,
        // so its category set is empty.
        val steps = listOf(
            ObdView.MOTOR to listOf("disableTemp", "disableElectric"),
            ObdView.MOTOR to emptyList(),
            ObdView.O2 to listOf("disableMotor", "enableO2"),
            ObdView.DIAG to listOf("disableO2"),
        )
        for ((view, commands) in steps) {
            sent.clear(); vm.select(view)
            assertEquals(commands, sent)
            assertEquals(view.categories, vm.state.value.activeCategories)
        }
        sent.clear()
        // Each action sends one command, in the order called.
        ReadDtcAction(vm)(); ReconnectVehicleAction(vm)(); vm.clearDtcConfirmed()
        assertEquals(listOf("readDTC", "reconnect", "clearDTC"), sent)
        // end closes the transport and clears the published device.
        vm.end()
        assertTrue(closed)
        assertNull(ConnectedDevice.current.value)
    }
}
