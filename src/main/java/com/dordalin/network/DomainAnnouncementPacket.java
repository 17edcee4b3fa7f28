/*
 * Sends a domain announcement from server to client as a caster name, a translation key, a color
 * index and a strip flag. The client shows it to the local player as one chat line "<caster> body"
 * in a single color. The body is the key's translation; with the strip flag set, the client
 * removes a leading translation of effect.domain_expansion plus separators and shows the remaining
 * literal text instead. Null names or keys are turned into "" at construction, and a blank key
 * makes the client show nothing.
 */
package com.dordalin.network;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class DomainAnnouncementPacket {
	private final String casterName;
	private final String translationKey;
	private final int colorIndex;
	private final boolean stripDomainPrefix;

	public DomainAnnouncementPacket(String casterName, String translationKey, int colorIndex, boolean stripDomainPrefix) {
		// Null strings become "" so encode never writes null.
		this.casterName = casterName == null ? "" : casterName;
		this.translationKey = translationKey == null ? "" : translationKey;
		this.colorIndex = colorIndex;
		this.stripDomainPrefix = stripDomainPrefix;
	}

	/**
	 * Reads the fields in the order encode writes them: name, key, color index, strip flag.
	 */
	public DomainAnnouncementPacket(FriendlyByteBuf buf) {
		this.casterName = buf.m_130277_();
		this.translationKey = buf.m_130277_();
		this.colorIndex = buf.m_130242_();
		this.stripDomainPrefix = buf.readBoolean();
	}

	public static void encode(DomainAnnouncementPacket msg, FriendlyByteBuf buf) {
		buf.m_130070_(msg.casterName);
		buf.m_130070_(msg.translationKey);
		buf.m_130130_(msg.colorIndex);
		buf.writeBoolean(msg.stripDomainPrefix);
	}

	public static DomainAnnouncementPacket decode(FriendlyByteBuf buf) {
		return new DomainAnnouncementPacket(buf);
	}

	public static void handle(DomainAnnouncementPacket msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context c = ctx.get();
		c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(msg)));
		c.setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void handleClient(DomainAnnouncementPacket msg) {
		Player player = Minecraft.m_91087_().f_91074_;
		if (player == null || msg.translationKey.isBlank()) {
			return;
		}

		MutableComponent prefix = Component.m_237113_("<")
				.m_7220_(Component.m_237113_(msg.casterName))
				.m_7220_(Component.m_237113_("> "));
		MutableComponent body = resolveBody(msg);
		// The color style is applied to the whole message, prefix included.
		Component message = prefix.m_7220_(body).m_130938_((Style s) -> s.m_131140_(resolveColor(msg.colorIndex)));
		player.m_213846_(message);
	}

	@OnlyIn(Dist.CLIENT)
	private static MutableComponent resolveBody(DomainAnnouncementPacket msg) {
		MutableComponent base = Component.m_237115_(msg.translationKey);
		if (!msg.stripDomainPrefix) {
			return base;
		}

		// Both prefix and body are resolved through the client's translations at display time. Any
		// empty result falls back to the translatable body.
		String domainPrefix = Component.m_237115_("effect.domain_expansion").getString().trim();
		if (domainPrefix.isEmpty()) {
			return base;
		}

		String resolved = base.getString().trim();
		if (resolved.isEmpty()) {
			return base;
		}

		// Example: with prefix text P and resolved text "P: Name", the rest after P is ": Name";
		// the colon is dropped and "Name" is returned as literal text. If stripping leaves
		// nothing, the full translated body is kept.
		String stripped = stripLeadingDomainPrefix(resolved, domainPrefix);
		if (stripped.isEmpty()) {
			return base;
		}

		return Component.m_237113_(stripped);
	}

	private static String stripLeadingDomainPrefix(String value, String prefix) {
		// This is an exact, case-sensitive match at the start; text that does not begin with the
		// prefix is returned unchanged.
		if (!value.startsWith(prefix)) {
			return value;
		}

		String rest = value.substring(prefix.length()).trim();
		while (!rest.isEmpty()) {
			char c = rest.charAt(0);
			// Drops any run of leading separators, trimming after each one: ASCII or full-width
			// colon, hyphen or full-width hyphen-minus, katakana middle dot, space or tab.
			if (c == ':' || c == '\uFF1A' || c == '-' || c == '\uFF0D' || c == '\u30FB' || c == ' ' || c == '\t') {
				rest = rest.substring(1).trim();
				continue;
			}
			break;
		}
		return rest;
	}

	/**
	 * Maps 1 to 5 to fixed colors; 0, negatives and anything above 5 show white.
	 */
	private static ChatFormatting resolveColor(int colorIndex) {
		return switch (colorIndex) {
			case 1 -> ChatFormatting.BLUE;
			case 2 -> ChatFormatting.YELLOW;
			case 3 -> ChatFormatting.RED;
			case 4 -> ChatFormatting.GREEN;
			case 5 -> ChatFormatting.LIGHT_PURPLE;
			default -> ChatFormatting.WHITE;
		};
	}
}
