/*
 * Lists every icon key the safety content can name, each with a mirrored flag that defaults to
 * false and is set to true only on ArrowBack, Exit and PeopleOut.
 */
package om.tikram.app.design

/** Icon keys used by the safety content. */
enum class SafetyIcon(val mirrored: Boolean = false) {
    Gas, Fire, WaterElectric, BiteSting, Warning, Phone,
    ShieldCheck, ArrowBack(mirrored = true), Extinguisher, NoFlame,
    ValveClose, WindowOpen, Exit(mirrored = true), Phone9999,
    PeopleOut(mirrored = true), NoTouch, MainSwitchOff, NoWaterOnFire,
    BoardWetNoTouch, BreakerOff, NoTouchLight, Bucket, NoCatch, PersonStill,
    Injury, PressCloth, StayWith,
    PanLid, PanFire, SocketFire, FuelFire, FireBlanket,
    LabelRead, DoorClose
}
