#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unzips the AARs' classes onto the class paths,
# links the app and library resources with aapt into R classes and a resource apk for Robolectric,
# and builds the native tunnel stand-in. Arguments: the target directory, the local repository.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar/unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

# Each AAR: classes.jar and libs/*.jar onto the class path; res for aapt.
unpack() { # $1 aar, $2 class output
  local name dir
  name=$(basename "$1" .aar)
  dir=$work/$name
  [ -d "$dir" ] && return 0
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null; fi
  done
  if [ -d "$dir/res" ]; then
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g'
  fi
  return 0
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do unpack "$aar" "$target/test-classes"; done

# aapt: the app's resources first, then every library's, each library package gets its R.
res_args=(-S "$base/src/main/res")
packages=()
for dir in "$work"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")

# core's resources name android:lStar (API 31), which API 29's framework-res lacks.
shim=$work/lstar
mkdir -p "$shim/res/values"
cat > "$shim/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$shim/res/values/public.xml" <<'EOF'
<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>
EOF
aapt package -f -x -M "$shim/AndroidManifest.xml" -S "$shim/res" -I "$framework" -F "$shim/lstar.apk" >/dev/null

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  --extra-packages "$extra" -I "$framework" -I "$shim/lstar.apk" \
  -J "$target/generated-sources/r" -F "$target/resources.apk" 2>"$work/aapt.log" || { cat "$work/aapt.log"; exit 1; }

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=xyz.haiqicha.qibotoolbox
EOF

# The native stand-ins: the tunnel library and the TUN device.
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for lib in hev-socks5-tunnel:hev_socks5_tunnel tun-device:tun_device; do
  gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/lib${lib%%:*}.so" "$base/stubs/native/${lib#*:}.c" -lpthread
done
