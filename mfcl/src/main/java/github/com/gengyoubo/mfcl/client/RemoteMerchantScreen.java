/*
 * Shows the merchants of a received MerchantList one page at a time, with a button per merchant
 * and up to eight of its trade-result icons drawn to the right. Picking a merchant sends a
 * MerchantPick with the list's origin and the merchant's entity id, then closes the screen. Page
 * size follows the screen height, and the arrow buttons change the page.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.content.ScanSyncChannel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Paged picker for remote merchants, showing each one's trade results. */
public final class RemoteMerchantScreen extends Screen {
    /**
     * ROW is the vertical pitch of a merchant row in pixels; ICONS caps the result icons drawn per
     * merchant.
     */
    private static final int ROW = 22, ICONS = 8;
    private final ScanSyncChannel.MerchantList list;
    /**
     * start and end mark the visible slice, end exclusive, and render reuses them, so init must
     * set them before drawing.
     */
    private int page, start, end;

    private RemoteMerchantScreen(ScanSyncChannel.MerchantList list) {
        super(Component.m_237115_("mfcl.trading_post.title"));
        this.list = list;
    }
    public static void open(ScanSyncChannel.MerchantList list) {
        Minecraft.m_91087_().m_91152_(new RemoteMerchantScreen(list));
    }
    private int left() { return this.f_96543_ / 2 - 160; }

    @Override protected void m_7856_() {
        // 76 pixels are kept for the title and arrows, with at least one row: a height of 240
        // gives 164/22 = 7 rows, so page 2 shows indices 14 to 20.
        int rows = Math.max(1, (this.f_96544_ - 76) / ROW);
        start = page * rows; end = Math.min(list.merchants().size(), start + rows);
        for (int i = start; i < end; i++) {
            ScanSyncChannel.MerchantEntry merchant = list.merchants().get(i);
            m_142416_(Button.m_253074_(merchant.name(), button -> pick(merchant))
                    .m_252987_(left(), 32 + (i - start) * ROW, 140, 20).m_253136_());
        }
        if (page > 0) m_142416_(Button.m_253074_(Component.m_237113_("←"), button -> { page--; m_232761_(); })
                .m_252987_(this.f_96543_ / 2 - 110, this.f_96544_ - 28, 60, 20).m_253136_());
        // The right arrow appears only while entries remain past end; the left arrow appears only
        // after the first page.
        if (end < list.merchants().size()) m_142416_(Button.m_253074_(Component.m_237113_("→"), button -> { page++; m_232761_(); })
                .m_252987_(this.f_96543_ / 2 + 50, this.f_96544_ - 28, 60, 20).m_253136_());
    }
    private void pick(ScanSyncChannel.MerchantEntry merchant) {
        ScanSyncChannel.pickMerchant(new ScanSyncChannel.MerchantPick(list.origin(), merchant.entityId()));
        m_7379_();
    }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(f_96547_, f_96539_, this.f_96543_ / 2, 14, 0xFFFFFF);
        for (int i = start; i < end; i++) {
            List<ItemStack> results = list.merchants().get(i).results();
            // Icons start 2 pixels below the button top and 6 pixels right of the 140-wide button,
            // stepping 18 pixels apart.
            int y = 32 + (i - start) * ROW + 2;
            for (int j = 0; j < results.size() && j < ICONS; j++) {
                int x = left() + 146 + j * 18;
                ItemStack stack = results.get(j);
                graphics.m_280480_(stack, x, y);
                graphics.m_280370_(f_96547_, stack, x, y);
                // The tooltip shows only while the mouse is inside that icon's 16x16 square.
                if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16)
                    graphics.m_280153_(f_96547_, stack, mouseX, mouseY);
            }
        }
    }
}
