package fr.jallanor.slrdungeons;
import org.junit.jupiter.api.Test;
class T2ScratchTest {
    @Test void probe() {
        var dev = TestHost.player();
        System.out.println("POS " + dev.position() + " ground=" + dev.onGround() + " below=" + TestHost.level().getBlockState(dev.blockPosition().below()) + " at=" + TestHost.level().getBlockState(dev.blockPosition()));
        System.out.println("ROLL " + fr.jallanor.slrdungeons.combat.feel.DodgeRoll.request(dev, 1f, 0f) + " " + dev.getDeltaMovement());
    }
}
