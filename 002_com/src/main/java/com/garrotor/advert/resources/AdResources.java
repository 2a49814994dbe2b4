/*
 * Holds Base64 text constants and turns such text into density-tagged bitmap drawables, and reads
 * raw resources into strings line by line. The two decodeIcon overloads form one path: the
 * two-argument form fixes the density at extra-high and delegates to the three-argument form,
 * which decodes, tags and wraps the bitmap. The two loadTestTemplate overloads chain the same way:
 * the name-based one checks and trims a file name, resolves it to a raw resource id, and hands the
 * id to the id-based one, which does the reading. The class keeps no state between calls.
 */
package com.garrotor.advert.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.garrotor.advert.internal.AdLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Static class resources store. It has pictures and loads test templates.
 */
public class AdResources {
    /**
     * Base64 text for decodeIcon; any such constant can be passed as the data argument of either
     * overload.
     */
    public static final String ICON_BACK = "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAFXSURBVHja7Jo9CoNAEEY1gUAgIFhZBdJ6gJzBXCGtYGVllUoIBKxSeZgcz4wwgkg0/qy78y0OfNjuY3DeuqtbVZVjQ7kbiLDaAa01pHyQO+JTXpSEsq/XjAZyoKSUnOK114wEcucuXH6tGQHkSin52fs6SAY5UwruxN9JKxHkRHlQMspxrDIkgdTTJ6Y8KcFU90kBiShv9sIsiZsGCRkgWrobMQXSFZqDBtInNCiQIaFBgIwRmmiQKUITCTJHaKJAlghNDMhSoRkHUSU0YyCqhaYdZC2haQVZU2jaQEruhNSa3JGCRQcN4rDgMhbeCRmkqYDFF6NOLes8Yp3Zu3uthEe0jwzSlMfCTFmgsCDWfI9Y94WoU6jaT1HWEqqxcy3VQt1OGlUX/NmvKqGKvB+ZI9Ttxkpnwd8hThEq3D17n1DhQNpCzR3gPx/6hHpDBxkeZbaAfAUYAGyvv4I2OFlNAAAAAElFTkSuQmCC";
    public static final String ICON_FORWARD = "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAF9SURBVHja7Jo7CsJAFEUn4gpcgAuwsNQtuAd3IFhZCYJgZWUlFoKlbkG3oKWFrWCVShAEQZB4A29AxG8yn/eiFy4W2hxeZk4mJoiiSGUhOZWR/ATIHC1lAaSGrtERWuAOErxY7LdfHNAeOkTPkkF0tmgHnUkH0VmhTfoUvWtV0CU6RYuSJ3KbEzpA++hRMohOiHbRCXqRDKKzQVvoQrrZSyRTp0K1eYviVKg2Lq1HsS5UVyDWheoaxJpQfd3GGxeqr4kYFyoHECNC5QSSSqgcj7qJhMr5zP6VUDleWomEKgXkrVClgegMSagi1sij7ND6PUScvBCAIwlzQAJV0kAuJMguCfNpOIMsSIybT37MEUS82fdoAy0nOe9zmMiZttMeiS9RfIPEYmvTtpoqvkDEnxC10KrK8HNjVxN5KzTuIB8LjTPIV0LjCCL+2W8qoXGYiBGh+QYxJjRfIOL/Q7QmNFcTsS402yCx0Ma0kEPFOHkuQkub4P++FrNcBRgAMKGoJRKdpsAAAAAASUVORK5CYII=";
    public static final String ICON_CLOSE = "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAMySURBVHja5JrPa1pBEMefGgRBEAJCQMhJCOQUSLHYUy+VngyF9pJrQnMPFIT8DflLUigplpbk0pNFMbSnQMBToSQghIpCIAReZ9tZ2b7qezOz+54v6cAX88PdnY9vnd2Z3Yzv+95DsCWHfeVBz1BroDJoHVTA/9+AzkFD0AD0CXQKunUxeMbyiSyDnoNeIkCR2X6CMG8R7FrsiQIRqAA6AP303Znqq4V9s33iNsiBdkCXfnx2iWPk4gKpgvp+ctbHMUn+ZYkzsAn6CtpMMBBt4phNV9+R16A7f3F2hz5YTa1tPz22HeZrWPitgT4b68CiTa1DT0E9zjpSAXXxNU32A/QYX/+yWV/2HOgohRD6Az5CHyNB3oDqzAE+zHvkEdbDthyro4+hUWsFNGZ+CY9BeVAJ1GW062KbPPbBsTH6OjdqHQohdHsqjIbQ7SQwh/NAlplPIwhBhQlCSGHG6PM/IPsOIKJg5kGYMG2GH/uzQPqOIObBREFIYPq63ZKRV1D3UWVcJKMSohGoATrB3xv4tygroD/U/dgq6Lt0K9IhfrpKRZRHfIodydYla2xHuLH8I6hEzAInhPeVsE/uGlYzF8Q1wWLGgYkLYuq7BqkKHXABYwMx9V2DrFg4YgNjCzH1Xe9+XRS3vmBkmhDfX8SIVncwdibrubNcQm2CdmtOrYllZz3m09BjNoS75mA/U5ArBxAjQduRA5hrE2SwAAhXMAMT5GJBEC5gLkyQXowQRWJNWApzZmaIZUFm5zF2wJI2VFs191rDKVm0XWFphrLYneBeqIY/UxbNG0bwOfu98w3k7GlJrI5tE6vyPUx1yw+6+KBUuUfloEpUEbslKDC3mRAmTFvQrkUpYqtDzU7CZyHcdeNJsGYQVsTuW+YpcZgKy4+oRWxd9d4irhdJHitszYIIA9HbkN0UgeyGbl/+l6M3raYgLLuwMY4d6SPn5kMVD1k2EppK30CvqLkSJ2cfYMTYs8woKZFpD8eiJ3zCKxxFvMIxdjyNDhjlVfHUmmWq2KwO9F94fy7VFAQhVV2qeQd671lcqrEFCVbRg9ecNmbM+yGmp6coJ2uVS5CF2i8BBgArV5kCo7RnAwAAAABJRU5ErkJggg==";
    public static final String ICON_CLOSE_MRAID = "iVBORw0KGgoAAAANSUhEUgAAAGQAAABkCAYAAABw4pVUAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAABFlSURBVHja7F17bFRVGp9HZ9rpm5ZSCm1TsBQIFFBS5aE8VrYrkIpg2KxrUtEA7hKeYgVXFDTEJbIYJTEBQUT9Q5EFKQoEeUUILI9YhEKhVRD6xtInnWfbufv9LudMjuM8S6edgXuSk87ce8957pzf+Z7nO6dqSZJUSgmeolGGQAFEKQogCiBKUQBRAFGKAogCiFIUQBRAlKIAohQFEAUQpSiAKIAoRQFEAUQp3VnCQux91X48KykcEoCyc+dOLf3Rvvzyy5FqtVqvvltUqGzQHZVdR9FSDc/Pz49auXJl3OLFi8PVrEHQz7hgXFN/++23MVHCqqurpY8//hgD2UY17r333ksaP358PH3uBXB0Op1W4AS13W5vN5vN9oaGBmtRUVHN2rVrq+m6GYBOmTJFn56ebqdqXr16dbsCiI/vQ2Do1qxZg4HuoBrzww8/DMvIyBip1+tHGQyGYeHh4Q+FhYXFU3UpbtuptLW1NREw1ywWyyWTyXS5uLj4wqxZsy7SbQv6mD17djvjPhv9/o6gQgSABEPduHFjOL0OqmHp0qUZv/7665Lm5ub9NLBV0j0WAqWSuGbfuXPnFs6cOTOL+kgCxz3zzDPxo0ePjuQTMxhqMHCIlol33QcffJBFgzSjb9++M4kBsrVarcgFHSSSrHfu3FERB2iIEcLp3aEaJDax5M/UzkqizB4TE6PSaDQAWCtwj4UALr1+/fru7du3H6L+yvr3768iUGx79+41BQW39ORsOHbsGAY8gmryL7/8Ms9oNF5wmtz2jo6OlpKSksbjx4/bNmzY8NukSZNqU1JS6qiN3Vmp4xru4Rk8e+L4Cdvly5cbCYgW0HIQpUIcc+nUqVNLqc0A6CQSYwmpqamGnuaQHuv466+/xswNIzk+DuKEBr5dBKKRyq5du+oKCgqM9Fwj0ymSnxVtGl999VUjaDU1NTWIwNhstnYyHHYuWbLkMXouMTc3t8/YsWMNDxogsKAgtyNp9s4hxXtDAKKDwGn99NNPq8gqaqZnrBjYqKgoicSYlJCQAFEkRUdHy9dcVdzDM3gWbfCdgWN98sknm0lUVaEP9MU7bW1tLf7uu+/+Sc/0Iy5JoL7j6LP+vgeErCeAEQWFSjPzDRhEghixkFhqevzxxxs4N/Tu3VtKTk6WyLKyd4I75Iq2oAFanGvQB1lvTcSVFoFb7pw/f34N3U8HKMQpCT0BSk+AEXvr1q11Ale019fXm15//fUmumfDoPXq1QszXCLlLHUWCOcKWqAJ2uyajZzGptu3b5tEbiGu3Uj30noKlO7riHFGTU2NCEZHaWlp3fTp06EjZG6Ii4uzk6XUZUA4V9BGHxBn+D5t2rRGvAMHhThVIr8FoKQPGzYsARW67r4ChClwfWVl5RsiGGfOnKkbOHCgCQPTr18/iczcgAHhXNEX+sTnAQMGmE6fPl0ncgoTXylTp05N6k7rq7tM27CysrK/k86wiWDQgCCsIfXp06fbgHCuvG8yl80iKFartfXgwYOLYZLD+oLDGvKAMM6IIKdrjGBNtUNEcM6gAbH3FBgCKHbOKUx8ySY4mcnlCxcu/BM45YknnoB3HxHSgDAvuS8p7V1cFECBc53BZyfztp0jt/LfyMhIyWAwyJ/J8/Z5kPmzaAsa3vrh7wKdwhS9XG7evLmHrg+nkjx48OCYQIdZAkaYfAl44HqacS+QeckVpoVZUw757Wkw4U/wa9yf8AUU/ozggzhoeWrP3wnWFzeJyRxuIx8FHn2/WbNmpQTa6goUYQSn9B999FGmyWT6kesN+BkwN2FNubOk+IyNjY39wz0+qK5munN7EUxeOU137aHomfVlg5/C9QlxTNHzzz8/HqKLOY3akAKEfA49zNzy8vJVnPXhHTOnTzY7PQ1mfHy849r+/fulr776yjHInma6yFmxMXcHH21Bgz/DabsDhb8b3pXEKzx6qa2tTTpx4sS/YQrn5OT0JSczYKIrUA5g+DvvvJNtNpsvckccIQt4yXDMwB3OA8IHUwSjsLDQYSNv3brVIygiGPw+2vACWs6guAIV78acx45t27ZV8dgXgXNx6NChY8Al2dnZvUKGQxh36G/cuLEci0XMWmlEHAk/GN6yL2KKLDMeUnEM6ieffOISFFdg4FkhLCP/BU1fxBd/R7wzgpzMDLYeOHBgFbx4+CaYdCEByPz583WInDY3N+/j40HmL8Ll1sTERLfhEFHmi5yBwRRBccUpnjjDub3IKa70DA+zsNiXFe/O25Jje4SuDSWgkgm02ECIrYB45EeOHJnAV/pI/rYsWbLE6MkB5GYp1xmuBtIdKLCkeITXFRiugBF1SqQh0qPDSH6IkZgD6ykSTbJqEsV/A5dMmjSpdyD8kq7mEACiJtt9ER8ILC5hTQKhcXdRW+5ncCXsakDdiS9wHY/kuhJTrr5zI8G5b+coMTObG7HIJZuJZL2fOXPmX1gCfvHFF5OCHpC8vDysc8TX1tbykbESt7RgJY8H89xV0WdwN8vdgeIPGJy7nPt0VWGe490PHToEDrGi/ZUrV7bRtYzc3Ny0QMS4utr3CP/who8HEWufZjPKuH79+t+YorT74ghyZevrAG/ZskWu/gDozXwWlLv8zuvWrfuN7BMjaFRUVPxv3LhxE+AosvB8WDADojl58mQO6Y86Zl0ZJ0+eXOtJgfpqtnoaaH84w1cwxHeeOHFiLX4L6JDRVff+++/PgNjCOnxXAxKIzMVeyJvCB5vNpjt37hzWQVQ0OB4b4T4NkApZJSjIGpk7d66KZvXdhC21WiVmyPDvv0uhEZITxe+gAVqgiYI+0Jcv74RSVFQUhd+CzxEREXEkfsOZz9Ll49fVBGHX63kSG4mssNbW1mhfG2MAMIgcFBJf8kB+8cUXbkERqysw0BY0QMsBhto7GGKhNtH4LXIydFiYjrx5OW2JuCaiq3OIuxQQsDRL7+Tf1Z2g4eAUDKpWq1Xl5+ervv32WwcIXtMf2TNog7agwYGWOUOyd+a3qRkgAFPmerLQQiLZWhIGplOzh4svMg5UZAnJ155++mnVnj17HKB5AhQFz6INCmiAli9iypdisViARCSJMSkUAOmyBD4UcspUKSkp8mfyaRxizRUoXFThGTyLgrag4Q1IvxKQ7040bajsD1Hfi8iSZwmbyeTBQ4mqampqVG+99ZZq0aJF8j1nBe6s6PEMngUQ5FmryHyVr5lMpi7hEjKBA7a1oUs5BMm1yAbkP7gzIovPcMhngNHQ0KB68803VQUFBbKV5A4MZ1DwLNqgLWiAFmhyDrsHMJBbbGOZ9EGvQ9Q0K+EQyun+pEzbSX63+gMGBhOcgcHDQK5alUr12muvyXrA1WDimvOM56CiDdqCBmiBJmh7A9W5ELitpMzbGCBW+oyFtnaafJpQAKSFXhovrNLr9W05OTlGLoa8iSkOhsgZK1ascIAh0nA4UnSNtxV1BBdNaAsaIqdwUHx5J5RHHnnEiN+Cz0ajsf769etm5me1BTsg2p9++qkWm2W4czdt2jS5DxZ29yimMFgwKzFw0BkiZziDwX2PwsJCufLv7kABLdAEbfSBvryJL/7OU6dO1XBrr6WlpXzTpk1wlLBoZVX5t++xe7cjkJkJV7hXVVXV1j8EF5P7esvBdUReScRI5DNIPMLqLhwiLjiRz+E2hMJpgCZo43kCRO7T3+DihQsXttO17Ly8vHRyNhE60QVttHfz5s2I9upKS0uXCbmyXsPvmIk8brRy5UoHGJ5iUxwMDCyquMroqS1oow8eq3K3YOYq/I619WPHjiGj8aHc3FzsK8EE1ARtLGv+/PnyBsuioqKLZGJiDV2VmZmpJRNUT7JXFRcX55a94U3zcAkXD658DBQaeIfTRwMnV+484p6rMAsvoM3DKLxPVwXv2traqlq4cKEev4GFUCo+++wz7FW0kRTAb0Umpj1oRRYSHGbPno1AT2+Srwf8WcIVF4qcw+nulmDFhAh3yRHO7UHb2+KUuyXcioqKA3Rt5NhJYzOZuDIE/Zr6Sy+9BDaOIuW+ElaIP0kOEGueFpxEnSGm87hKH/KUJCH25S3Jge26QpKD6csvv1yBLXBkOaZBV3a1/ghU1gm8/5h58+YNox/jNg3I3XoIFqg6k8bjTxoRXwTzJw2otra2mK7lUh2clZWF9fSokEmUI7GF4Fvi+fPnV/uTKOdq5dCfRLd7TbRzlyiHnV67d+9ez3J8HyIavbtamXcHIHELFiwYRUDwnbUdSM+k621YX3e3F+ReUkF9TUXVqDV+pZJWVlaeJSDAHUMefvjhfoHijoABAgNmzpw58hEYR48eXYD4FvMHLOQ1+5xs7W+y9L0ma7tKtrZYLNbPP/8cCXLDJ0yYMIAdOqCRQi37HRYXUi5hs1dXV/+Xiy6k+iPl39t2BF+3E3jjFG/bGYTtCLKoeuqpp8zidoSysrLddP2xESNGDCbuSQr0xp2A7g9hnnv8u+++O7G5ufmKuK8Qm2MwAElJST2+YYe/A72T+erVq7e5qCJFXkJcAYcnkwBJxW8JhGXVrRt2WGZGAnm4c0l0WTko2D5GMy4YtrTJYOBd2Ja2dnY+SsvGjRuXw+8gBc/PR4mSpBDfY4iTEdh2sOTiC8VrBb9ABoVzSk9u+szIyPjd/kL4TwcPHlyLmNWoUaMGkUPbn3GHNuQB4aAMGTIkESuqJK7+47wtmusUWDjdvS0aOoOJqXZm4kqnTp3ahKj7wIEDB6WmpgKMuEAq8h7Zp46dRwyUNGdQoESZ9WXjnnKgDg4QIgV/ODgAwcOTJ09upnujiXNHZGZmQm/Edgdn9MTBAXqkXuKEBHAK9oFj67EQIrfA9nc+WgP65V6P1gANb0drmM3mliNHjqwDGPT8iJEjR/Zn4ZHI+/asEw7Ko48+Ck7pV1hY+I+mpqYS58NnELJgsS/58Jlo8ic6e/iM4IvIh8+AtvPhM3V1dVe3bNkCBT4cYiorK4uDEfBdtz1+GhBAwXEVbBdSn1deeWUyth7zQKRwPFPDzp076+j+PR/PtGzZMiNoERCN4vFM2BVVUlKy79lnn/0rrCko8LS0NHji4OKYB+ZEOXLGwkh06XJycmK++eYbrDUk7t27d8qYMWNeIJ9glFOWxx1yzjrq6+ujyBJq2rdvn/3nn3/WkrOZ6GL5FJZT/aBBgzqmT5+uIXrxZCEZacZrSZnHiA/W1NQUHz58eEd+fv5x+tpAXNt27do1I/Vzh3GmfOpEt49NTx7xR8DAJI4mbtBcunRJO2PGjIzly5f/hThoJomeQXq9PuL3CSZ2i/MRf84JbJ6O+IMfRH2VnT179vCGDRsOkR6pAHjUl4l0GsxvJC3c6dGj/nr8SDuVKgInJLBN+aipNFvHEicUlJeXHyQPvxzWT2eLxWKBFVdOs//ojh07VhP9P1MdhjA6mbwZpGv42kZUd1pTwXwIpoodcqwj09hgbbRGnvjxhJz0gbhRQUHBcAJrMM3idJr1I2NjY9MiIyN7I8MeByaL2ShIYoPlhFQdArKypaWlhBT2tV27dl3dtGnTTXrkNlZ9R48ejWQ+M3EFOAJ5Y/BB2lRBUILq3F4MMJmnkcnJybr09HQtiR4N6RaIHYRYorOzs9Ofe+65GLKEDEh6o8E3UI1mDh1AtRGNJuRNIVWnoqKikbW1jhs3To+MQxJZllu3btlJ9LUzPWEOppzmoDvZWj7r9e6Zr+EkTsLJOdORTtFUVVVFfP/995Dt7cyC0rEmBkFPWNh9WRrn5eXpyJDSNlY1mksrSm3EMRJzPs1dnpxwvwLiQpTJKSVklanJJDUgY4SA0rDNMioW/1IJilsDExpJbGROqwmENgaCJphEU0gC4spcFu0RH7LwUTuClRtCHpAHoSj/0EUBRCkKIAogSlEAUQBRigKIAohSFEAUQJSiAKIUBRAFEKUogCiAKEUBRAFEKQogD3L5vwADAK5RcIYy++4KAAAAAElFTkSuQmCC";

    /**
     * Decode icon encoded as Base64
     *
     * @param data icon data
     * @return    icon as Drawable object (a Bitmap drawable), returns null if the decoded data is not an image
     */
    public static Drawable decodeIcon(Context context, String data) {
        // Fixing the density at DENSITY_XHIGH (320 dpi) makes the bitmap scale relative to that
        // density when drawn, so the same data shows at a consistent physical size across screens.
        return decodeIcon(context, data, DisplayMetrics.DENSITY_XHIGH);
    }

    /**
     * Decode icon encoded as Base64
     *
     * @param context Used for creating a Bitmap drawable
     * @param data Icon data
     * @param density Bitmap density, e.g. {@link DisplayMetrics#DENSITY_XHIGH}
     * @return Icon as Drawable object (a Bitmap drawable), returns null if the decoded data is not an image
     */
    public static Drawable decodeIcon(Context context, String data, int density) {
        // Base64.DEFAULT accepts line breaks in the input; text that is not valid Base64 makes
        // this call throw IllegalArgumentException before any image decoding.
        final byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // BitmapFactory returns null rather than throwing when the bytes are not a recognised
        // image, which the next check turns into a null result for the caller.
        final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bmp == null) {
            return null;
        }

        // The density must be set before wrapping, because BitmapDrawable reads it to size itself.
        // For example, a 100-pixel-wide bitmap tagged 320 dpi on a 160 dpi display reports 100 *
        // 160 / 320 = 50 pixels.
        bmp.setDensity(density);

        // Passing the context's Resources gives the drawable the display's target density, which
        // it compares with the bitmap density set above.
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Load template from test file
     *
     * @param name name of a raw resource file
     * @return content of the file
     * @throws IllegalArgumentException if file name doesn't match [a-z0-9_.]+
     */
    public String loadTestTemplate(final Context context, final String name) throws IllegalArgumentException {
        // The pattern allows only lowercase letters, digits, underscore and dot, and needs at
        // least one character. Null, an empty name, uppercase letters, hyphens and slashes all
        // fail here, so no path separators reach the resource lookup.
        if (name == null || !name.matches("^[a-z0-9_.]+$")) {
            throw new IllegalArgumentException("File name must match [a-z0-9_.]+");
        }

        // Raw resources are looked up by name without the extension, so only the text after the
        // last dot is dropped. For example, "banner.html" becomes "banner", "a.b.txt" becomes
        // "a.b", and "page" is kept as it is.
        String res = name;
        int pos = name.lastIndexOf(".");
        if (pos != -1) {
            res = name.substring(0, pos);
        }

        // The "raw/" prefix together with the "raw" type argument asks Resources.getIdentifier for
        // the raw entry in this app's own package; the resulting int id is then read by the
        // id-based overload.
        return loadTestTemplate(context, context.getResources().getIdentifier("raw/" + res, "raw", context.getPackageName()));
    }

    /**
     * Load template from test file
     * 
     * @param resourceID a raw resource identifier
     *
     * @return content of the file
     * @throws IllegalArgumentException if the template can't be found
     * @throws IllegalStateException if an IO error happened
     */
    public static String loadTestTemplate(final Context context, final int resourceID) {
    	// The log records the numeric id, not the file name, because this overload only receives
    	// the id.
    	AdLog.debug("Loading template: " + resourceID);
    	
        // The stream is opened outside the try block, so the finally clause below closes it once
        // reading has started, whether reading succeeds or throws.
        final InputStream is = context.getResources().openRawResource(resourceID);
        if (is == null) {
            throw new IllegalArgumentException("Cannot find template: " + resourceID);
        }

        final StringBuilder sb = new StringBuilder();
        try {
            // InputStreamReader is built without a charset, so bytes are decoded with the platform
            // default encoding.
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));
            // readLine strips each line terminator, and the loop appends '\n' in its place. As a
            // result, "\r\n" endings come out as "\n", a last line with no terminator still gets
            // one, and an empty resource yields an empty string.
            String line = br.readLine();
            while (line != null) {
                sb.append(line).append('\n');
                line = br.readLine();
            }
        } catch (IOException e) {
            // Read failures are wrapped in an unchecked IllegalStateException that keeps the
            // original IOException as its cause, so callers do not have to declare IOException.
            throw new IllegalStateException(e);
        } finally {
            if (is != null) {
                try {
                    // Only the underlying stream is closed here. Any exception from close is
                    // swallowed so that it cannot replace a result already built or an exception
                    // already being thrown.
                    is.close();
                } catch (IOException ignore) { }
            }
        }

        // The returned text keeps every line in its original order, each followed by exactly one
        // '\n'. Two lines "a" and "b" become "a\nb\n".
        return sb.toString();
    }
}
